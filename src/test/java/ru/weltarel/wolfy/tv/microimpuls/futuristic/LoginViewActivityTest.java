package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginViewActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void launcherActivityShowsLoginForm() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginViewActivity.class.getName(), launch.getComponent().getClassName());

        LoginViewActivity activity = Robolectric.buildActivity(LoginViewActivity.class, launch).setup().get();

        assertTrue(activity.findViewById(R.id.editTextLogin) instanceof EditText);
        assertTrue(activity.findViewById(R.id.editTextPassword) instanceof EditText);
        assertNotNull(activity.findViewById(R.id.button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
    }
}
