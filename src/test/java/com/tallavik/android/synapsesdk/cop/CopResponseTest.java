/*
 * Checks how COP XML replies are parsed and judged. A LoginResponse reads success, token and
 * request status from a full reply. CopResponse objects built from HttpUtility's failure replies
 * report their code and message, and truncated or non-COP text is not counted as success.
 * UserProfileResponse must skip whitespace between elements, and CopRequest must escape the five
 * XML markup characters when it builds tags.
 */
package com.tallavik.android.synapsesdk.cop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallavik.android.synapsesdk.HttpUtility;
import com.tallavik.android.synapsesdk.UserProfileItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CopResponseTest {

    @Test
    public void successTokenAndErrorDecisions() {
        LoginResponse ok = new LoginResponse();
        // The token is written as t&amp;1 and the assertion below expects t&1, so parsing
        // unescapes entities in element text.
        ok.Parse("<COP><Status><Errno>0</Errno></Status><RequestStatus><Errno>0</Errno><Timestamp>42</Timestamp>"
                + "<Server>127.0.0.1</Server></RequestStatus><User><ID>u-1</ID><Token>t&amp;1</Token></User></COP>");
        assertTrue(ok.IsSucces());
        assertTrue(ok.IsTokenValid());
        assertEquals(0, ok.GetFirstError());
        assertEquals(42, ok.GetRequestStatus().Timestamp);
        assertEquals("t&1", ok.GetToken());

        CopResponse refused = new CopResponse();
        // A failure reply from HttpUtility carries its code and message in RequestStatus. Error
        // 4114 still leaves the token counted valid, unlike 4002 just below.
        refused.Parse(HttpUtility.getInstance().GetFailResponse(4114, "Authentication failed"));
        assertFalse(refused.IsSucces());
        assertTrue(refused.IsTokenValid());
        assertEquals(4114, refused.GetFirstError());
        assertEquals("Authentication failed", refused.GetRequestStatus().Message);

        CopResponse badToken = new CopResponse();
        badToken.Parse(HttpUtility.getInstance().GetFailResponse(4002, "Invalid token"));
        assertFalse(badToken.IsTokenValid());

        CopResponse statusOnly = new CopResponse();
        // Status is 0 but RequestStatus holds -1 and the result is failure, so success is judged
        // from RequestStatus as well, not from Status alone.
        statusOnly.Parse("<COP><Status><Errno>0</Errno></Status><RequestStatus><Errno>-1</Errno></RequestStatus></COP>");
        assertFalse(statusOnly.IsSucces());

        CopResponse broken = new CopResponse();
        // The closing COP tag is missing, so the reply fails as a whole even though both Errno
        // values are 0.
        broken.Parse("<COP><Status><Errno>0</Errno></Status><RequestStatus><Errno>0</Errno></RequestStatus>");
        assertFalse(broken.IsSucces());
        // Parsing non-COP text into the same object again still yields failure.
        broken.Parse("<html>Bad gateway</html>");
        assertFalse(broken.IsSucces());
    }

    @Test
    public void userProfileReadsIndentedReplyWithoutWhitespaceItems() {
        UserProfileResponse indented = new UserProfileResponse();
        // Newlines and indentation between elements must not become profile items. Only Hobby is
        // expected, so ID under User is not counted as a profile item either.
        indented.Parse("<COP>\n  <Status><Errno>0</Errno></Status>\n  <User>\n    <ID>u-1</ID>\n"
                + "    <Hobby access=\"public\">chess</Hobby>\n  </User>\n</COP>");
        List<UserProfileItem> items = indented.GetUserProfile().GetProfileItems();
        assertEquals(1, items.size());
        assertEquals("Hobby", items.get(0).Name);
        assertEquals("chess", items.get(0).Value);
    }

    @Test
    public void sanitizeAndBuildTagEscapeMarkup() {
        // Sanitize turns each of & < > " ' into its XML entity, and null gives an empty string
        // instead of failing.
        assertEquals("a &amp; b &lt;c&gt; &quot;d&quot; &apos;e&apos;", CopRequest.Sanitize("a & b <c> \"d\" 'e'"));
        assertEquals("", CopRequest.Sanitize(null));
        // BuildTag escapes the value but not the tag name and ends every tag with a newline. The
        // int, float and boolean overloads write the value in its ordinary string form, for
        // example 70.5f as 70.5.
        assertEquals("<email>x&lt;y@z</email>\n", CopRequest.BuildTag("email", "x<y@z"));
        assertEquals("<BirthYear>1990</BirthYear>\n", CopRequest.BuildTag("BirthYear", 1990));
        assertEquals("<weight>70.5</weight>\n", CopRequest.BuildTag("weight", 70.5f));
        assertEquals("<phone-conflict-check>false</phone-conflict-check>\n", CopRequest.BuildTag("phone-conflict-check", false));
    }
}
