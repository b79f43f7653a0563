/*
 * Robolectric tests that drive the account screens the way a user does: register with an SMS code,
 * log in, edit personal data, change or reset the password, and log out. Each test reaches a
 * screen by opening the More tab and tapping its profile row. It then feeds screens typed text and
 * clicks, and checks toasts, the stored personal data and the results handed between activities.
 * Activities started for a result are created by hand from the recorded intent, and their result
 * is passed back explicitly. The per-test setup stores a fresh device uid, so every test starts
 * logged out.
 */
package com.obvirio.epaper.more;

import static com.obvirio.epaper.more.MoreTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperSubscribeManager;
import com.obvirio.register.activity.EditPersonalDataActivity;
import com.obvirio.register.activity.LoginActivity;
import com.obvirio.register.activity.ModifyPswActivity;
import com.obvirio.register.activity.PersonalActivity;
import com.obvirio.register.activity.RegisterActivity;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Seeded from the clock so separate runs start at different numbers; static, so every test in
     * one run draws the next one from mobile().
     */
    private static int nextMobile = (int) (System.currentTimeMillis() % 100000);
    private final Application app = RuntimeEnvironment.getApplication();
    private String localUid;

    /** As MainActivity does at start: the device's anonymous uid, kept under "uid". */
    @Before
    public void startApp() {
        localUid = new PaperSubscribeManager(app).getNewUID();
        // commit() writes synchronously, so the uid is in preferences before any activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uid", localUid).commit();
    }

    @Test
    public void registerWithTheSmsCodeThenLogIn() {
        String mobile = mobile();
        // While logged out, the profile row leads to the login page, as the log-out test confirms.
        LoginActivity login = start(LoginActivity.class, tapRow(open(), PROFILE));
        click(login, R.id.btn_reg);
        // Kept so the register screen's result can be handed back to this login screen later.
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity reg = start(RegisterActivity.class, toRegister.intent);
        String code = askCode(reg, R.id.mobile, R.id.btn_verify, mobile);

        // Picks a code that is sure to differ from the one the stub issued, so the wrong-code path
        // is taken.
        type(reg, R.id.verify, code.equals("111111") ? "222222" : "111111");
        type(reg, R.id.pwd, "abcd");
        type(reg, R.id.pwd_confirm, "abcd");
        click(reg, R.id.btn_reg);
        waitFor(() -> "效验码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code leaves the register screen open with its fields intact, so the retry
        // only retypes the code.
        assertFalse(reg.isFinishing());

        type(reg, R.id.verify, code);
        click(reg, R.id.btn_reg);
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // Results are not delivered on their own here; handing over the register screen's result
        // intent is what fills the login fields checked next.
        shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        assertEquals(mobile, text(login, R.id.log_mobile));
        assertEquals("abcd", text(login, R.id.log_psw));

        logIn(login);
        PersonalData data = PersonalDataUtils.getPersonalData(app);
        // isOnline is a string flag, "1" while logged in.
        assertEquals("1", data.isOnline);
        assertEquals(mobile, data.mobile);
    }

    @Test
    public void loginRefusesAWrongPassword() {
        String mobile = register("pass1234");
        LoginActivity login = start(LoginActivity.class, tapRow(open(), PROFILE));
        type(login, R.id.log_mobile, mobile);
        type(login, R.id.log_psw, "wrong1");
        click(login, R.id.btn_log);
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A failed attempt must not leave a logged-in record behind.
        assertFalse("1".equals(PersonalDataUtils.getPersonalData(app).isOnline));

        type(login, R.id.log_psw, "pass1234");
        logIn(login);
        assertEquals(mobile, PersonalDataUtils.getPersonalData(app).mobile);
    }

    @Test
    public void personalDataIsShownEditedAndSaved() {
        String mobile = register("pass1234");
        logIn(mobile, "pass1234");
        PersonalActivity personal = start(PersonalActivity.class, tapRow(open(), PROFILE));
        assertEquals(mobile, text(personal, R.id.show_personal_account));
        String userId = text(personal, R.id.show_personal_id);
        // Once logged in, the shown id is the account's, not the device uid saved in setup.
        assertNotEquals(localUid, userId);

        click(personal, R.id.show_personal_modify_personal_data);
        ShadowActivity.IntentForResult toEdit = shadowOf(personal).getNextStartedActivityForResult();
        EditPersonalDataActivity edit = start(EditPersonalDataActivity.class, toEdit.intent);
        type(edit, R.id.more_email, "reader@mail.example");
        ((RadioGroup) edit.findViewById(R.id.more_radiogroup)).check(R.id.sex_female);
        click(edit, R.id.more_birthday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 0 is January; the field then shows it unpadded, while the
        // server copy read back later is padded ("1990-01-02").
        date.updateDate(1990, 0, 2);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1990-1-2", text(edit, R.id.more_birthday));
        type(edit, R.id.more_address, "12 Harbour Road");
        click(edit, R.id.more_btn_ok);
        waitFor(edit::isFinishing);
        // The edit screen's result carries no data, so the refreshed email must come from what the
        // personal screen reads itself.
        shadowOf(personal).receiveResult(toEdit.intent, Activity.RESULT_OK, null);
        assertEquals("reader@mail.example", text(personal, R.id.show_personal_email));

        // the server kept them: after logging in again they come back from it
        PersonalDataUtils.insertPersonalData(app, localUid, "", "0", "", "", "", "", localUid);
        logIn(mobile, "pass1234");
        PersonalActivity again = start(PersonalActivity.class, tapRow(open(), PROFILE));
        assertEquals(userId, text(again, R.id.show_personal_id));
        assertEquals("reader@mail.example", text(again, R.id.show_personal_email));
        // The sex is shown as a text label, not as the radio choice made while editing.
        assertEquals("女", text(again, R.id.show_personal_sex));
        assertEquals("1990-01-02", text(again, R.id.show_personal_birthday));
        assertEquals("12 Harbour Road", text(again, R.id.show_personal_address));
    }

    @Test
    public void passwordIsChangedOnlyWithTheRightOldOne() {
        String mobile = register("pass1234");
        logIn(mobile, "pass1234");
        PersonalActivity personal = start(PersonalActivity.class, tapRow(open(), PROFILE));

        changePassword(personal, "nope1234", "newpw99");
        // The refusal toast has text in front of this message, so only its ending is matched.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("旧密码输入错误，密码修改失败"));
        changePassword(personal, "pass1234", "newpw99");
        waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));

        // The same local log-out as in the edit test; logging in with the new password then proves
        // the server accepted the change.
        PersonalDataUtils.insertPersonalData(app, localUid, "", "0", "", "", "", "", localUid);
        logIn(mobile, "newpw99");
    }

    @Test
    public void aForgottenPasswordIsResetWithAnSmsCode() {
        String mobile = register("pass1234");
        LoginActivity login = start(LoginActivity.class, tapRow(open(), PROFILE));
        click(login, R.id.btn_getpsw);
        ShadowActivity.IntentForResult toReset = shadowOf(login).getNextStartedActivityForResult();
        ModifyPswActivity reset = start(ModifyPswActivity.class, toReset.intent);
        String code = askCode(reset, R.id.chpw_mobile, R.id.btn_vertical, mobile);
        type(reset, R.id.chpw_vertical, code);
        type(reset, R.id.chpw_psw, "reset77");
        type(reset, R.id.chpw_confirm, "reset77");
        click(reset, R.id.btn_chpw);
        waitFor(reset::isFinishing);

        // The reset screen's own result code and intent are passed on unchanged, whatever they
        // are.
        shadowOf(login).receiveResult(toReset.intent, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        assertEquals("reset77", text(login, R.id.log_psw));
        // The new password reaches the login field through the result only and is not kept in
        // default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("reset77"));
        logIn(login);
    }

    @Test
    public void logOutReturnsToTheDeviceUidAndTheLoginPage() {
        String mobile = register("pass1234");
        logIn(mobile, "pass1234");
        PersonalActivity personal = start(PersonalActivity.class, tapRow(open(), PROFILE));
        click(personal, R.id.personal_exit);
        // Log-out asks for confirmation first; only the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(personal.isFinishing());

        PersonalData data = PersonalDataUtils.getPersonalData(app);
        assertEquals("0", data.isOnline);
        assertEquals("", data.mobile);
        // Logging out puts the device uid saved in setup back in place of the account id.
        assertEquals(localUid, data.uid);
        assertEquals(LoginActivity.class.getName(), tapRow(open(), PROFILE).getComponent().getClassName());
    }

    @Test
    public void logOutWithNoStoredPersonalDataClosesTheScreen() {
        // Clears every stored row, so log-out has no personal data to work on; the screen is
        // started directly rather than through the tab.
        app.getContentResolver().delete(PersonalDataUtils.getPersonalDataUri(), null, null);
        PersonalActivity personal = start(PersonalActivity.class, new Intent(app, PersonalActivity.class));
        click(personal, R.id.personal_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(personal.isFinishing());
    }

    @Test
    public void personalDataProviderDeletesAndQueriesOnlyTheRowsAsked() {
        Uri uri = PersonalDataUtils.getPersonalDataUri();
        ContentResolver resolver = app.getContentResolver();
        // Starts from an empty table so the inserted ids come out in order.
        resolver.delete(uri, null, null);
        for (String uid : new String[] {"U1", "U2", "U3"}) {
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            resolver.insert(uri, values);
        }
        // Only the row matching the selection argument may go.
        resolver.delete(uri, "uid=?", new String[] {"U2"});
        // No row has uid U9, so this selection keeps every remaining row, and sorting by id keeps
        // insertion order: U1 then U3, each followed by a space.
        Cursor c = resolver.query(uri, new String[] {"uid"}, "uid<>?", new String[] {"U9"}, "id ASC");
        StringBuilder uids = new StringBuilder();
        while (c.moveToNext()) {
            uids.append(c.getString(0)).append(' ');
        }
        c.close();
        assertEquals("U1 U3 ", uids.toString());
    }

    // ----- steps a user takes

    private static String mobile() {
        return "139" + String.format("%08d", nextMobile++ % 100000000);
    }

    /**
     * Enters the number, asks for a code, waits for the SMS-sent toast, then reads the code the
     * stub issued for that number. The caller must be on a screen whose given field and button
     * belong together.
     */
    private String askCode(Activity screen, int mobileField, int codeButton, String mobile) {
        type(screen, mobileField, mobile);
        click(screen, codeButton);
        waitFor(() -> "短信已发送".equals(ShadowToast.getTextOfLatestToast()));
        return (String) StubControl.call("AccountStub", "lastCode", mobile);
    }

    /** Registers a new number from the login page's Register button; returns the number. */
    private String register(String password) {
        String mobile = mobile();
        LoginActivity login = start(LoginActivity.class, tapRow(open(), PROFILE));
        click(login, R.id.btn_reg);
        RegisterActivity reg = start(RegisterActivity.class, shadowOf(login).getNextStartedActivityForResult().intent);
        type(reg, R.id.verify, askCode(reg, R.id.mobile, R.id.btn_verify, mobile));
        type(reg, R.id.pwd, password);
        type(reg, R.id.pwd_confirm, password);
        click(reg, R.id.btn_reg);
        waitFor(reg::isFinishing);
        // Clearing toasts stops a later wait on the latest toast from matching one left over from
        // registration.
        ShadowToast.reset();
        return mobile;
    }

    /**
     * Opens a fresh login page from the tab, fills both fields, and logs in, which must succeed.
     */
    private void logIn(String mobile, String password) {
        LoginActivity login = start(LoginActivity.class, tapRow(open(), PROFILE));
        type(login, R.id.log_mobile, mobile);
        type(login, R.id.log_psw, password);
        logIn(login);
    }

    private void logIn(LoginActivity login) {
        click(login, R.id.btn_log);
        waitFor(login::isFinishing);
        assertEquals("1", PersonalDataUtils.getPersonalData(app).isOnline);
        // Cleared for the same reason as after registration.
        ShadowToast.reset();
    }

    /**
     * Fills the three fields of the change-password dialog, with the new password typed twice, and
     * confirms. Success or refusal is left for the caller to check by toast.
     */
    private void changePassword(PersonalActivity personal, String oldPw, String newPw) {
        click(personal, R.id.show_personal_modify_password);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.findViewById(R.id.modify_old_pwd), oldPw);
        type(dialog.findViewById(R.id.modify_new_pwd), newPw);
        type(dialog.findViewById(R.id.modify_pwd_confirm), newPw);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted, so the screen's state can be checked at once.
        idle();
    }

    private static void type(Activity a, int id, String s) {
        type(a.findViewById(id), s);
    }

    /**
     * Every field typed into is a TextView or a subclass such as EditText, so one cast covers them
     * all.
     */
    private static void type(android.view.View field, String s) {
        ((TextView) field).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
