/*
 * Exercises the app's Api against the server under Robolectric. setUp builds a Main activity,
 * creates an Api on it with async turned off, logs in with a fixed account and registers that
 * account when login stored no token; after() logs out once each test ends. Each test passes an
 * AjaxCallback that asserts on the parsed response object, its error field or the HTTP status.
 * Results depend on server state, such as which emails are registered.
 */
package com.telmerel.app.api;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telmerel.app.MyApplication;
import com.telmerel.app.activities.Main;
import com.telmerel.app.data.JustResponse;
import com.telmerel.app.data.Storage;
import com.telmerel.app.data.User;
import com.telmerel.app.data.apiresponses.ChangePasswordResponse;
import com.telmerel.app.data.apiresponses.CheckEmailResponse;
import com.telmerel.app.data.apiresponses.VideoGeopointsResponse;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.services.FramesPackage;
import com.telmerel.app.services.FramesPackageManager;
import com.telmerel.app.services.FramesPackageTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private Api mApi;
    private Context context;
    /**
     * Fixed credentials: email is the account setUp logs into or creates, wrongEmail is expected
     * to be unregistered, and wrongPass is used as a mismatching or incorrect password.
     */
    final String email = "test1@test.ru";
    final String wrongEmail = "wrong@wrong.wrong";
    final String pass = "123";
    final String wrongPass = "wrongpass";

    @Before
    public void setUp() {
        // Set before any request is built.
        MyApplication.version = "test";
        Main activity = Robolectric.buildActivity(Main.class).get();
        mApi = new Api(new AQuery(activity));
        // The authorization check below relies on login having finished and stored its token by
        // the time login() returns.
        mApi.async = false;

        context = activity;
        login();

        if(!Prefs.isAuthorized(context)) {
            // Login stored no token, so the account is made; the register callback asserts that
            // no error came back and stores the new token.
            register();
        }

        // Fails every test if neither login nor registration stored a token.
        assertTrue("Can login", Prefs.isAuthorized(context));
    }

    @After
    public void after() {
        logout();
    }

    /**
     * Token and email are stored only when the response carries no error, so a failed login leaves
     * Prefs unauthorized and setUp falls through to register.
     */
    public void login() {
        mApi.login(email, pass, false, null, new AjaxCallback<User>() {
            @Override
            public void callback(String url, User user, AjaxStatus status) {
                assertNotNull("login failed " + status.getMessage(), user);
                if(user.getError() == null) {
                    Prefs.putToken(context, user.getToken());
                    Prefs.putEmail(context, user.getEmail());
                }
            }
        });
    }

    /**
     * The same password is given as both password and confirmation, unlike registerWithDiffEmails.
     */
    public void register() {
        mApi.register(email, pass, pass, null, new AjaxCallback<User>() {
            @Override
            public void callback(String url, User user, AjaxStatus status) {
                assertNotNull("register failed " + email, user);
                assertNull("register failed " + email, user.getError());
                if(user.getError() == null) {
                    Prefs.putToken(context, user.getToken());
                    Prefs.putEmail(context, user.getEmail());
                }
            }
        });
    }

    @Test
    public void ping() {
        mApi.ping(new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {
                assertNull("Error", object.getError());
            }
        });
    }

    public void delete() {
        mApi.delete(new AjaxCallback<User>() {
            @Override
            public void callback(String url, User object, AjaxStatus status) {
                assertNotNull("deleting failed ", object);
            }
        });
    }

    @Test
    public void testTestEmail() {
        // Checks both directions: an unregistered address must report not existing, and the
        // account from setUp must report existing.
        mApi.testEmail(wrongEmail, new AjaxCallback<CheckEmailResponse>() {
            @Override
            public void callback(String url, CheckEmailResponse object, AjaxStatus status) {
                assertNotNull("Response is null",object);
                assertFalse("Wrong email exists", object.isExists());
            }
        });

        mApi.testEmail(email, new AjaxCallback<CheckEmailResponse>() {
            @Override
            public void callback(String url, CheckEmailResponse object, AjaxStatus status) {
                assertNotNull("Response is null", object);
                // Negated assertFalse, so this asserts that the address exists; setUp has just
                // logged in or registered it.
                assertFalse("email not exists", !object.isExists());
            }
        });
    }

    @Test
    public void user() {
        mApi.getUser(new AjaxCallback<User>() {
            @Override
            public void callback(String url, User user, AjaxStatus status) {
                assertNotNull("get user failed " + status.getMessage(), user);
            }
        });
    }

    @Test
    public void storage() {
        mApi.getStorage(new AjaxCallback<Storage>() {
            @Override
            public void callback(String url, Storage storage, AjaxStatus status) {
                assertNotNull("get user storage failed " + status.getMessage(), storage);
            }
        });
    }

    @Test
    public void sendFramePersistentConnection() throws Exception {
        // No assertions: the test passes as long as building the frames and sending them over the
        // socket throw no exception. The VideoInfo is built with 640 and 480 as its first two
        // arguments.
        FramesPackage framesPackage = FramesPackageTest.getFilledPackage();
        FramesPackageManager.VideoInfo info = new FramesPackageManager.VideoInfo(640, 480, 0);
        mApi.saveFrameSocket(
            framesPackage.peekFrames(),
            "UTC+4",
            "",
            "wifi",
            "1",
            info);
    }

    @Test
    public void registerWithDiffEmails() {
        // The confirmation differs from the password, so the server is expected to answer with a
        // parseable error object.
        mApi.register(email, pass, wrongPass, null, new AjaxCallback<User>() {
            @Override
            public void callback(String url, User user, AjaxStatus status) {
                assertNotNull("register with wrong pass 123", user);
                assertNotNull("error object dont parsed ", user.getError());
            }
        });
    }

    @Test
    public void geopointsTest() throws Exception {
        // For this id the response must parse, carry an error and have no points.
        mApi.getVideoGeopoints(10000000, new AjaxCallback<VideoGeopointsResponse>() {
            @Override
            public void callback(String url, VideoGeopointsResponse object, AjaxStatus status) {
                assertNotNull("response is null", object);
                assertNotNull("error not null", object.getError());
                assertNull("geopoints null", object.getPoints());
            }
        });
    }

    @Test
    public void videoFinishedTest() {
        mApi.videoFinished("hello", new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {
                assertNotNull("response is null", object);
                assertNull("error not null", object.getError());
            }
        });
    }

    @Test
    public void loginFail() {
        mApi.login(email, wrongPass, false, null, new AjaxCallback<User>() {
            @Override
            public void callback(String url, User user, AjaxStatus status) {
                assertNotNull("logined with wrong pass 123", user);
                assertNotNull("error object dont parsed ", user.getError());
            }
        });
    }

    @Test
    public void emailExists() {
        mApi.testEmail("test@test.com", new AjaxCallback<CheckEmailResponse>() {
            @Override
            public void callback(String url, CheckEmailResponse response, AjaxStatus status) {
                assertNotNull("check email failed", response);
            }
        });
    }

    @Test
    public void emptyEmailExists() {
        // An empty email is expected to produce no parsed response at all, not an object with an
        // error.
        mApi.testEmail("", new AjaxCallback<CheckEmailResponse>() {
            @Override
            public void callback(String url, CheckEmailResponse response, AjaxStatus status) {
                assertNull("check email failed", response);
            }
        });
    }

    @Test
    public void changePass() {
        // Changing the password to the same value keeps the fixed credentials valid for later
        // tests; the second call differs only in its third argument and must return an error.
        mApi.changePassword(pass, pass, pass, null, new AjaxCallback<ChangePasswordResponse>() {
            @Override
            public void callback(String url, ChangePasswordResponse object, AjaxStatus status) {
                assertNotNull("Null response ", object);
                assertTrue("has error", object.getError() == null);
            }
        });

        mApi.changePassword(pass, pass, wrongPass, null, new AjaxCallback<ChangePasswordResponse>() {
            @Override
            public void callback(String url, ChangePasswordResponse object, AjaxStatus status) {
                assertNotNull("Null response ", object);
                assertTrue("no error object", object.getError() != null);
            }
        });
    }

    /**
     * The first logout must return HTTP 200; the second call ignores its result. after() then
     * calls logout() once more, so the token is logged out several times in this test.
     */
    @Test
    public void logout() {
        mApi.logout(new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {
                assertTrue("logout failed " + status.getMessage(), status.getCode() == 200);
            }
        });

        mApi.logout(new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {}
        });

    }

    @Test
    public void logoutWithoutToken() {
        // Empty callback: nothing is checked, so this passes whatever the server returns.
        mApi.logout(new AjaxCallback<JustResponse>() {
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {

            }
        });
    }
}
