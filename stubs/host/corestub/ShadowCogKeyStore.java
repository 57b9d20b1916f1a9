// Stand-in for the native core's generatePrivateKeySSL and for the phone's Android keystore that
// CogKeyStore opens: before CogKeyStore's own static initialiser runs, the in-memory
// AndroidKeyStoreProvider is installed; generatePrivateKeySSL records its call and answers, as
// the core does, with an RSA key pair of the asked size as {"private": PEM PKCS#8 key, "public":
// PEM self-signed X.509 certificate}, made with BouncyCastle.
package corestub;

import com.melleno.selene.CogKeyStore;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

@Implements(CogKeyStore.class)
public class ShadowCogKeyStore {

    @Implementation
    protected static void __staticInitializer__() {
        Security.addProvider(new AndroidKeyStoreProvider());
        Shadow.directInitialize(CogKeyStore.class);
    }

    @Implementation
    protected static String generatePrivateKeySSL(int keysize) {
        NativeCore.record("generatePrivateKeySSL", "[" + keysize + "]");
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keysize);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Selene");
            Date now = new Date();
            X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now,
                    new Date(now.getTime() + 365L * 24 * 60 * 60 * 1000), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
            return new JSONObject().put("private", pem(new JcaPKCS8Generator(pair.getPrivate(), null))).put("public", pem(certificate)).toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String pem(Object value) throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(value);
        }
        return text.toString();
    }
}
