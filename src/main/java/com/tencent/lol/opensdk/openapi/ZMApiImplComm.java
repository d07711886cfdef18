/*
 * Static helpers that decide whether a package carries the expected ZM signing certificate. Each
 * of the package's signatures is compared, as a lowercase hex string, against one embedded
 * constant. validateAppSignatureForPackage looks the package up and passes its signatures to
 * validateAppSignature. Both return true at once when checkSignature is false, so no lookup
 * happens in that case.
 */
package com.tencent.lol.opensdk.openapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.tencent.lol.opensdk.utils.Log;

public class ZMApiImplComm {

    /**
     * Compared with equals after lowercasing, so this must remain the lowercase hex form of the
     * complete certificate; any change in length or case makes every check fail.
     */
    private final static String ZM_APP_SIGNATURE = "308202033082016ca0030201020204526f8404300d06092a864886f70d01010505003046310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e3110300e060355040a130754656e63656e74301e170d3133313032393039343634345a170d3338313032333039343634345a3046310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e3110300e060355040a130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100be35be20656f9f6d2e71e007170ba1c136eec75758da7acdfc35f3284c0812ebc0f79da6a4a5c2df46b74027618b76c1994992e69fe22b0c77b219a7bbcd1818e046e9607a51ef8f1c5bbd7db37ca7c8a05883e3f6a0f0312d2446714bcba63cd6a2ceafa50a201f2ff0ea5338873507ca19b6a702faf4d48983f82a402996e70203010001300d06092a864886f70d010105050003818100781d884183507019289816ff223a80ff83d1546371ac74a37ec2f0612b075fc01400b3a45e32e7e2d81e8b15cc69a7b85b9629160f78c0fe5f6e0caf9bc0657690d4a0aaa1b21c1feb20b5158f26b10041fb57e08a20440d7844aebd1f8f02b35472cd862794ff5ee3f911ee7ad94add2f43f433bd1ce1fa22247494df3aa649";

    private static final String TAG = "ZM.SDK.ZMApiImplComm";

    /**
     * Throwing here means even reflective instantiation fails; the class is used only through its
     * static methods.
     */
    private ZMApiImplComm() {
        throw new RuntimeException(ZMApiImplComm.class.getSimpleName()
                + " should not be instantiated");
    }

    public static boolean validateAppSignatureForPackage(Context context, String packageName,
            boolean checkSignature) {

        if (!checkSignature) {
            Log.d(TAG, "ignore zm app signature validation");
            return true;
        }

        // A lookup failure, such as the package not being installed, returns false instead of
        // throwing to the caller.
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            return false;
        }
        Signature[] signatures = info.signatures;
        return validateAppSignature(context, signatures, checkSignature);
    }

    public static boolean validateAppSignature(Context context, Signature[] signatures,
            boolean checkSignature) {
        if (!checkSignature) {
            Log.d(TAG, "ignore wechat app signature validation");
            return true;
        }

        // One matching signature is enough to pass; null entries are skipped, and no match returns
        // false.
        for (Signature sig : signatures) {
            if (sig == null) {
                continue;
            }

            // Signature.toCharsString gives a hex encoding, and lowercasing it removes case
            // differences before the exact comparison.
            String signatureStr = sig.toCharsString().toLowerCase();
            Log.d(TAG, "check signature:" + signatureStr);
            if (signatureStr.equals(ZM_APP_SIGNATURE)) {
                Log.d(TAG, "validate zm signature pass");
                return true;
            }
        }

        return false;
    }


}
