// Shared by the sign-in SDK stand-ins (WeChat, Alipay, Douyin): the one-time authorization code
// each provider's stand-in app hands out for its one stand-in user, "<provider>-standin-<32 hex>".
package standin;

import java.security.SecureRandom;

public final class AuthCode {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthCode() {
    }

    public static String issue(String provider) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder code = new StringBuilder(provider).append("-standin-");
        for (byte b : bytes) code.append(String.format("%02x", b));
        return code.toString();
    }
}
