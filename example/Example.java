/*
 * Runs one sign-and-verify round and one envelope round trip through a UnionCertAppAPI built from
 * a properties path, and prints each result beside the error code or message the API object
 * reports after that call.
 */
import com.dalrevex.dsignApi.UnionCertAppAPI;

/**
 * A caller of the library: reads the server address from a properties file, signs and verifies
 * a message with the key app1, makes an envelope for app2 and opens it, and prints the results.
 * Usage: Example [esscapi.properties]
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// With no argument the path is relative, so it resolves against the working directory and
		// the program must be started from the project root.
		UnionCertAppAPI api = new UnionCertAppAPI(args.length > 0 ? args[0] : "example/esscapi.properties");
		byte[] msg = "hello, ESSC".getBytes("UTF-8");

		String sign = api.UnionAppRawSign(msg, 2, "app1");
		System.out.println("sign with app1:      " + sign + " [" + api.getErrorCode() + " " + api.getErrorMessage() + "]");
		// Verification takes back the Base64 text that signing returned, with the same algorithm
		// flag 2. The tests expect 0 for a match and a negative value otherwise.
		int ret = api.UnionAppRawVerify(msg, sign, "app1", 2);
		System.out.println("verify with app1:    " + ret + " [" + api.getErrorMessage() + "]");

		String envelope = api.UnionAppEnvelopedMessage(msg, "app2");
		System.out.println("envelope for app2:   " + envelope.length() + " Base64 characters [" + api.getErrorMessage() + "]");
		byte[] opened = api.UnionAppDeEnvelopedMessage(envelope, "app2");
		// A failed open returns null, so the result is checked before it is decoded as UTF-8.
		System.out.println("opened with app2:    " + (opened == null ? null : new String(opened, "UTF-8")) + " [" + api.getErrorMessage() + "]");
	}
}
