// Stand-in for net.sourceforge.zbar.SymbolSet (ZBar Android SDK, a native library served by no
// registry here): the barcodes found by the last scan.
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> mSymbols;

    SymbolSet(List<Symbol> symbols) {
        mSymbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return mSymbols.iterator();
    }
}
