/*
 * Stand-in for the outside class com.ibm.security.pkcs8.EncryptedPrivateKeyInfo: a PKCS#8
 * EncryptedPrivateKeyInfo (AlgorithmIdentifier and encrypted OCTET STRING), written plainly; decrypt()
 * hands on to the JDK's javax.crypto.EncryptedPrivateKeyInfo and the installed PBE ciphers.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class EncryptedPrivateKeyInfo {

    private final AlgorithmId algid;
    private final byte[] encryptedData;

    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        DerValue val = new DerValue(encoded);
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("EncryptedPrivateKeyInfo is not a SEQUENCE");
        DerInputStream in = val.getData();
        algid = AlgorithmId.parse(in.getDerValue());
        encryptedData = in.getOctetString();
        if (in.available() != 0)
            throw new IOException("extra data in EncryptedPrivateKeyInfo");
    }

    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData) {
        this.algid = algid;
        this.encryptedData = encryptedData.clone();
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getEncryptedData() {
        return encryptedData.clone();
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        algid.encode(seq);
        seq.putOctetString(encryptedData);
        out.write(DerValue.tag_Sequence, seq);
    }

    public byte[] encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    /** Decrypts with the password and returns the PKCS#8 PrivateKeyInfo encoding. */
    public byte[] decrypt(char[] password) throws GeneralSecurityException, IOException {
        javax.crypto.EncryptedPrivateKeyInfo info = new javax.crypto.EncryptedPrivateKeyInfo(encode());
        String algorithm = info.getAlgName();
        SecretKey pbeKey = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password));
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, pbeKey, info.getAlgParameters());
        return info.getKeySpec(cipher).getEncoded();
    }
}
