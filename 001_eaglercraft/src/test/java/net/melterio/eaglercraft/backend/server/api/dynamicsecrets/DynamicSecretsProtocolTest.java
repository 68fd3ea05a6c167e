/*
 * Checks the key format that DynamicSecretsProtocol accepts, and how DynamicSecretsResult maps
 * status numbers to error codes, success and text. The key cases pin the length limit at 64
 * characters. They also reject empty and null keys, uppercase letters, spaces and non-ASCII
 * characters. Status 0 is the only success and has no error code, 1 to 8 have fixed names, and 9
 * becomes UNKNOWN_9.
 */
package net.melterio.eaglercraft.backend.server.api.dynamicsecrets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DynamicSecretsProtocolTest {

	@Test
	void validKeys() {
		// Lowercase letters, digits, dot, dash and underscore are all accepted within one key.
		assertTrue(DynamicSecretsProtocol.isValidKey("api.key-1_x"));
		assertTrue(DynamicSecretsProtocol.isValidKey("a".repeat(64)));
		assertFalse(DynamicSecretsProtocol.isValidKey("a".repeat(65)));
		assertFalse(DynamicSecretsProtocol.isValidKey(""));
		assertFalse(DynamicSecretsProtocol.isValidKey(null));
		assertFalse(DynamicSecretsProtocol.isValidKey("Api.key"));
		assertFalse(DynamicSecretsProtocol.isValidKey("a b"));
		assertFalse(DynamicSecretsProtocol.isValidKey("\u00e9"));
	}

	@Test
	void statusNamesAndResults() {
		// The index is the status, so the null at index 0 means status 0 has no error code.
		String[] names = { null, "NOT_FOUND", "UNAUTHENTICATED", "DENIED", "INVALID_REQUEST", "QUOTA_EXCEEDED", "ERROR",
				"TIMEOUT", "UNSUPPORTED", "UNKNOWN_9" };
		for(int status = 0; status < names.length; ++status) {
			assertEquals(names[status], DynamicSecretsProtocol.errorCodeForStatus(status));
			DynamicSecretsResult result = DynamicSecretsResult.ofStatus(status);
			assertEquals(status, result.getStatus());
			assertEquals(names[status], result.getErrorCode());
			assertEquals(status == 0, result.isSuccess());
			assertNull(result.getSecret());
		}
		// Status 0 reuses the okEmpty instance instead of building a new result.
		assertSame(DynamicSecretsResult.okEmpty(), DynamicSecretsResult.ofStatus(0));
		assertEquals("DynamicSecretsResult{status=UNKNOWN_9(9)}", DynamicSecretsResult.ofStatus(9).toString());

		DynamicSecretsResult ok = DynamicSecretsResult.ok("hunter2");
		assertEquals("hunter2", ok.getSecret());
		// The secret text never appears in toString, but a missing secret is printed as null.
		assertEquals("DynamicSecretsResult{status=OK, secret=[REDACTED]}", ok.toString());
		assertEquals("DynamicSecretsResult{status=OK, secret=null}", DynamicSecretsResult.okEmpty().toString());
		// ok refuses a null secret; an OK result without a secret comes from okEmpty.
		assertThrows(NullPointerException.class, () -> DynamicSecretsResult.ok(null));
	}

}
