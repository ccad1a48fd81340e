/*
 * Stand-in for the outside class com.ibm.security.x509.AlgorithmId: an X.509 AlgorithmIdentifier (an OID
 * and optional DER-encoded parameters), written plainly. getName() asks the installed providers for the
 * JCA name that they give the OID as an alias ("Alg.Alias.<type>.OID.<oid>" or "Alg.Alias.<type>.<oid>").
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.Security;

public class AlgorithmId implements Serializable {

    private static final long serialVersionUID = 1L;

    /** id-ecPublicKey, the algorithm of EC keys. */
    public static final ObjectIdentifier EC_oid = new ObjectIdentifier(new int[] { 1, 2, 840, 10045, 2, 1 });

    private final ObjectIdentifier algid;
    // the whole DER encoding of the parameters, or null when there are none
    private final byte[] params;
    private transient AlgorithmParameters algParams;

    public AlgorithmId(ObjectIdentifier oid) {
        this.algid = oid;
        this.params = null;
    }

    public AlgorithmId(ObjectIdentifier oid, AlgorithmParameters algParams) {
        this.algid = oid;
        this.algParams = algParams;
        try {
            this.params = algParams == null ? null : algParams.getEncoded();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot encode the algorithm parameters: " + e.getMessage(), e);
        }
    }

    /** From the dotted OID and the DER encoding of the parameters (null for none). */
    public AlgorithmId(String oid, byte[] encodedParams) throws IOException {
        this(new ObjectIdentifier(oid), encodedParams);
    }

    AlgorithmId(ObjectIdentifier oid, byte[] encodedParams) {
        this.algid = oid;
        this.params = encodedParams == null ? null : encodedParams.clone();
    }

    public static AlgorithmId parse(DerValue val) throws IOException {
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        DerInputStream in = val.getData();
        in.reset();
        ObjectIdentifier oid = in.getOID();
        byte[] params = in.available() == 0 ? null : in.getDerValue().toByteArray();
        if (in.available() != 0)
            throw new IOException("extra data in AlgorithmIdentifier");
        return new AlgorithmId(oid, params);
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.putOID(algid);
        if (params != null)
            seq.write(params);
        out.write(DerValue.tag_Sequence, seq);
    }

    public ObjectIdentifier getOID() {
        return algid;
    }

    /** The JCA name that a provider gives the OID, else the dotted OID. */
    public String getName() {
        // This stub finds a name only through the alias entries of the installed providers, and
        // otherwise falls back to the dotted OID; the real AlgorithmId also knows common OIDs from
        // its own built-in table.
        String oid = algid.toString();
        for (Provider p : Security.getProviders()) {
            for (Object k : p.keySet()) {
                String key = k.toString();
                if (!key.startsWith("Alg.Alias."))
                    continue;
                String alias = key.substring(key.indexOf('.', "Alg.Alias.".length()) + 1);
                if (alias.equals(oid) || alias.equals("OID." + oid))
                    return p.getProperty(key);
            }
        }
        return oid;
    }

    /** The DER encoding of the parameters, or null. */
    public byte[] getParameters() {
        return params == null ? null : params.clone();
    }

    /** The parameters as AlgorithmParameters of getName(), or null when there are none or none can be made. */
    public AlgorithmParameters getAlgParameters() {
        if (algParams == null && params != null && !(params.length == 2 && params[0] == DerValue.tag_Null)) {
            try {
                AlgorithmParameters ap = AlgorithmParameters.getInstance(getName());
                ap.init(params);
                algParams = ap;
            } catch (Exception e) {
                return null;
            }
        }
        return algParams;
    }

    @Override
    public String toString() {
        return getName();
    }
}
