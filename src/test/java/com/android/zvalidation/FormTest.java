package com.android.zvalidation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.zvalidation.validations.IsEmail;
import com.android.zvalidation.validations.IsEqualTo;
import com.android.zvalidation.validations.NotEmpty;
import com.bririra.AppTestCase;
import com.bririra.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FormTest extends AppTestCase {

    private static String[] errors(EditText... fields) {
        String[] errors = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            errors[i] = fields[i].getError() == null ? null : fields[i].getError().toString();
        }
        return errors;
    }

    /** Fields are checked in order; only the first failure is marked and focused, earlier marks are cleared. */
    @Test
    public void marksOnlyTheFirstFailure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditText email = new EditText(activity);
        EditText repeat = new EditText(activity);
        EditText name = new EditText(activity);
        root.addView(email);
        root.addView(repeat);
        root.addView(name);
        activity.setContentView(root);

        Form form = new Form(activity);
        form.addField(Field.using(email).validate(NotEmpty.build(activity)).validate(IsEmail.build(activity)));
        form.addField(Field.using(repeat).validate(IsEqualTo.build(activity, email)));
        form.addField(Field.using(name).validate(NotEmpty.build(activity)));
        String required = activity.getString(R.string.validation_not_empty);

        assertFalse(form.isValid());
        assertArrayEquals(new String[] {required, null, null}, errors(email, repeat, name));
        assertTrue(email.hasFocus());

        email.setText("shopper");
        assertFalse(form.isValid());
        assertArrayEquals(new String[] {activity.getString(R.string.validation_is_email), null, null},
                errors(email, repeat, name));

        email.setText("shopper@example.com");
        repeat.setText("shopper@example.org");
        assertFalse(form.isValid());
        assertArrayEquals(new String[] {null, activity.getString(R.string.validation_is_equal_to), null},
                errors(email, repeat, name));
        assertTrue(repeat.hasFocus());

        repeat.setText("shopper@example.com");
        assertFalse(form.isValid());
        assertArrayEquals(new String[] {null, null, required}, errors(email, repeat, name));

        name.setText("Ann");
        assertTrue(form.isValid());
        assertArrayEquals(new String[] {null, null, null}, errors(email, repeat, name));
    }
}
