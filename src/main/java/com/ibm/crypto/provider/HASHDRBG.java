/*
 * Implements the Hash_DRBG random bit generator as a SecureRandomSpi. init picks the digest,
 * checks the requested strength, and fixes seedlen and the per-seeding entropy size ss_bytes.
 * instantiate and reseed turn entropy into the working values V and C through hashDerivation.
 * generate hashes successive counters from V to produce output, then advances V with C and the
 * reseed counter. The first engineNextBytes or engineSetSeed runs init with defaults and
 * instantiates; later engineSetSeed calls reseed from the given bytes. engineNextBytes and
 * engineSetSeed are synchronized; init, instantiate, generate and reseed are not.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandomSpi;

/**
 * <p>Hash_DRBG mechanism of NIST Special Publication 800-90A,
 *  "Recommendation for Random Number Generation Using Deterministic
 *  Random Bit Generators".
 */
public class HASHDRBG extends SecureRandomSpi implements IHashDrbg {
    private static final long serialVersionUID = 2596920209735836086L;

    public static final int MIN_STRENGTH=112;
    public static final int MAX_STRENGTH =256;
    public static final int SHA1_MAX_STRENGTH=128;
    public static final int SHA224_MAX_STRENGTH=192;

    public static final int MIN_SEED_LENGTH=440;
    public static final int MAX_SEED_LENGTH=888;

    public static final String DEFAULT_DIGEST_ALG;
    public static final int DEFAULT_STRENGTH=MAX_STRENGTH;

    //min length is 440 bit  --> 55 bytes
    //max length is 888 bit --> 111 bytes
    private static final int MIN_SEED_BYTES = 55;
    private static final int MAX_SEED_BYTES =111;

    /**
     * generate reseeds once reseed_counter reaches this value, 2^48.
     */
    private static final long MAX_UNTIL_RESEED = (long)1<<48;

    protected String hashAlgName;

    protected int security_strength = 0;

    /**
     * Requested strength in bytes, which is also the number of entropy bytes drawn per instantiate
     * or reseed; it is 0 until init runs.
     */
    protected int ss_bytes = 0;

    protected int seed_byte_count; //55, or 111 for digests longer than 32 bytes

    /**
     * Source for instantiate and reseed; each draw takes ss_bytes from the current position.
     */
    protected ByteBuffer entropy;

    protected MessageDigest hash;

    private int seedlen; //440, or 888 for digests longer than 32 bytes

    /**
     * Digest output size in bits, learned in init from a digest of empty input.
     */
    private int outlenbits;

    /**
     * V and C are each seedlen/8 bytes long (55 or 111), as produced by hashDerivation.
     */
    protected byte[] V;

    protected byte[] C;

    /** the reseedCounter is an internal counter */
    protected long reseed_counter=0;

    protected java.security.SecureRandom sr;
    /**
     * Set by init; generate rejects prediction_resistance unless this is true.
     */
    protected boolean resistant;
    protected boolean initDone;

    public HASHDRBG() {
        super();
    }

    /**
     * Checks the strength range before looking up the digest, and rethrows a failed lookup as
     * IllegalArgumentException. Setting hashAlgName here makes a later init with a different
     * digest name throw IllegalStateException.
     */
    protected HASHDRBG(String alg, int strength) {
        security_strength = strength;
        if(strength < MIN_STRENGTH)
            throw new IllegalArgumentException(strings[4]);
        if(strength > MAX_STRENGTH)
            throw new IllegalArgumentException(strings[5]);
        hashAlgName = alg;
        try {
            hash = MessageDigest.getInstance(alg, strings[0]);
        } catch (Exception e) {
            throw new java.lang.IllegalArgumentException(e);
        }
    }

    /**
     * Seed bytes come from the DRBG output itself, not from a separate entropy source.
     */
    protected byte[] engineGenerateSeed(int numBytes) {
        byte[] seed = new byte[numBytes];
        engineNextBytes(seed);
        return(seed);
    }
    
    protected synchronized void engineNextBytes(byte[] data) {
        // On first use, fills in defaults and self-seeds through engineSetSeed(null).
        if(!initDone) {
	    if (hashAlgName == null)
	        hashAlgName = DEFAULT_DIGEST_ALG;
	    if (security_strength <= 0)
	        security_strength = MAX_STRENGTH;
            engineSetSeed(null);
        }

    	byte[] output = generate(data.length,false,null);
    	// generate truncates to exactly data.length bytes, so this check only guards that rule.
    	if (output.length == data.length) {
    		System.arraycopy(output, 0, data, 0, output.length);
    	} else {
    		throw new IllegalStateException(strings[2]);
    	}
    }

    /**
     * Before init, ss_bytes is 0, so a null seed draws 256 bytes from newSeedBytes. With the
     * default 256-bit strength, init then sets ss_bytes to 32: the first 32 bytes become the
     * entropy input and the other 224 the nonce. After init, only the first ss_bytes of startSeed
     * are used, as fresh entropy; a seed shorter than ss_bytes makes ByteBuffer.wrap throw.
     */
    protected synchronized void engineSetSeed(byte[] startSeed) {
        if (startSeed == null) {
            startSeed = newSeedBytes(ss_bytes);
        }

        if(!initDone) {
            if (hashAlgName == null)
                init(DEFAULT_DIGEST_ALG, MAX_STRENGTH, ByteBuffer.wrap(startSeed),false);
            else
                init(hashAlgName, security_strength, ByteBuffer.wrap(startSeed),false);
            if(startSeed.length < ss_bytes) {
                throw new IllegalArgumentException(strings[7]+ss_bytes +strings[6]);
            }
        } else
            entropy = ByteBuffer.wrap(startSeed, 0, ss_bytes);

        // reseed_counter is 0 only before instantiate and at least 1 afterwards, so later seeds
        // reseed instead.
        if(reseed_counter < 1){
        	byte[] nonce = new byte[0];
            if(startSeed.length > ss_bytes){
                nonce = new byte[startSeed.length-ss_bytes];
                System.arraycopy(startSeed, ss_bytes, nonce, 0, startSeed.length-ss_bytes);
            }
            instantiate(nonce,null);
        } else
            reseed(null);

    }

    /**
     * Learns the digest length from a digest of empty input, then maps the requested strength onto
     * 112, 128, 192 or 256 for that length, throwing if the request exceeds what the digest
     * allows, and returns the mapped value. ss_bytes comes from the request, not the mapped value:
     * 200 with a 32-byte digest gives ss_bytes 25 and security_strength 256. A strength that is
     * not a multiple of 8 throws: 100 gives ss_bytes 12, and 12·8 = 96 ≠ 100.
     */
    public int init(String hashName, int secStrength, ByteBuffer startingEntropy, boolean resistant) throws IllegalArgumentException {

    	// Security strengths for Hash_DRBG per NIST SP 800-90A
        if(hashName == null || !hashName.startsWith(strings[10]))
             throw new IllegalArgumentException(strings[12]);

        // A name set earlier, by the constructor or a prior init, must match ignoring case.
        if(hashAlgName == null || hashAlgName.equalsIgnoreCase(hashName)) {
        	try {
                hash = MessageDigest.getInstance(hashName, strings[0]);
            } catch (Exception e) {
                throw new java.lang.IllegalArgumentException(e);
            }
        }else {
            throw new IllegalStateException(strings[11]);
        }

        byte[] digest = hash.digest();

        int minlength = MIN_SEED_BYTES; //55*8 = 440 bit
        int maxlength = MAX_SEED_BYTES; //111*8 = 888 bit

        seed_byte_count= minlength;
        seedlen = 8*seed_byte_count;


        // Digests shorter than 20 bytes are rejected before any strength mapping.
        if(digest == null || digest.length < 20)
            throw new IllegalArgumentException(strings[13]);
        outlenbits = digest.length << 3;

        ss_bytes = secStrength >> 3;

        if(ss_bytes << 3 != secStrength)
            throw new IllegalArgumentException(strings[9]);

        // Any request at or below 112 maps to 112, whatever the digest.
        if(secStrength <= MIN_STRENGTH) {
            security_strength = MIN_STRENGTH;
        }
        //hash sha-1
        else if(digest.length == 20) {
            if(secStrength > SHA1_MAX_STRENGTH)
                throw new IllegalArgumentException(strings[13]);
            security_strength = SHA1_MAX_STRENGTH;
        }
        //hash sha-224
        else if(digest.length == 28) {
            // Beyond the 192 cap this throws; otherwise 113–128 maps to 128 and 129–192 maps to
            // 192.
            if(secStrength > SHA224_MAX_STRENGTH)
                throw new IllegalArgumentException(strings[13]);
            if(secStrength > MIN_STRENGTH && secStrength <= SHA1_MAX_STRENGTH)
                security_strength = SHA1_MAX_STRENGTH;
            else if (secStrength > SHA1_MAX_STRENGTH && secStrength <= SHA224_MAX_STRENGTH)
                security_strength = SHA224_MAX_STRENGTH;
        }
        //digests longer than 32 bytes, such as sha-384 or sha-512
        else if(digest.length > 32) {
        	// Digests longer than 32 bytes use the long seedlen of 888 bits, 111 bytes; all others
        	// keep 440 bits.
        	seed_byte_count= maxlength;
            seedlen = 8*seed_byte_count;      
            if(secStrength > MAX_STRENGTH)
                throw new IllegalArgumentException(strings[13]);
            if(secStrength > MIN_STRENGTH && secStrength <= SHA1_MAX_STRENGTH)
                security_strength = SHA1_MAX_STRENGTH;
            else if (secStrength > SHA1_MAX_STRENGTH && secStrength <= SHA224_MAX_STRENGTH)
                security_strength = SHA224_MAX_STRENGTH;
            else if (secStrength > SHA224_MAX_STRENGTH && secStrength <= MAX_STRENGTH)
                security_strength = MAX_STRENGTH;
        }
        //hash sha-256
        else {
            // Covers the remaining lengths, 21 to 32 bytes other than 28, with the same bands up
            // to 256.
            if(secStrength > MAX_STRENGTH)
                throw new IllegalArgumentException(strings[13]);
            if(secStrength > MIN_STRENGTH && secStrength <= SHA1_MAX_STRENGTH)
                security_strength = SHA1_MAX_STRENGTH;
            else if (secStrength > SHA1_MAX_STRENGTH && secStrength <= SHA224_MAX_STRENGTH)
                security_strength = SHA224_MAX_STRENGTH;
            else if (secStrength > SHA224_MAX_STRENGTH && secStrength <= MAX_STRENGTH)
                security_strength = MAX_STRENGTH;
        }

        // The buffer reference is kept, so its position advances as instantiate and reseed read
        // from it.
        entropy = startingEntropy;
        this.resistant=resistant;
        initDone = true;
        return(security_strength);
    }
    private byte[] newSeedBytes(int bytes) {
        // A non-positive count falls back to 256 bytes; the SecureRandom is created on first need
        // and then reused.
        if(bytes <= 0)
            bytes = MAX_STRENGTH;
        if(sr == null) {
            try {
                sr = java.security.SecureRandom.getInstance(strings[1], strings[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return(sr.generateSeed(bytes));
    }

    public void instantiate(byte[] nonce, byte[] personalization_string) {
        byte[] seedBytes;
        int pelen = 0;
        int nolen = 0;

        if(personalization_string != null)
            pelen = personalization_string.length;
        if(nonce != null)
            nolen = nonce.length;
        // A buffer with bytes left supplies ss_bytes; if fewer than ss_bytes remain, get throws,
        // and this is rethrown as IllegalStateException. An absent or drained buffer falls back to
        // 256 fresh bytes.
        if(entropy != null && entropy.remaining() != 0){
            seedBytes = new byte[ss_bytes];
            try {
                entropy.get(seedBytes);
            } catch (Exception e) {
                throw new IllegalStateException(strings[3],e);
            }
        }
        else
            seedBytes = newSeedBytes(0);

        // seed material = entropy || nonce || personalization string
        byte[] seed_material = new byte[seedBytes.length+nolen+pelen];
        System.arraycopy(seedBytes, 0, seed_material, 0, seedBytes.length);
        if(nolen > 0)
            System.arraycopy(nonce, 0, seed_material, seedBytes.length,
                             nonce.length);
        if(pelen != 0)
            System.arraycopy(personalization_string, 0, seed_material, seedBytes.length+nolen, pelen);
        // V is seedlen bits derived from the seed material; C is derived from V behind a 0x00
        // prefix byte.
        V = hashDerivation(hash, outlenbits, seed_material, seedlen);
        byte[] adjusted = new byte[V.length +1];
        adjusted[0] =0;
        System.arraycopy(V, 0, adjusted, 1, V.length);
        C = hashDerivation(hash, outlenbits, adjusted, seedlen);
        reseed_counter =1;
    }


	/**
	 * Produces n bytes by hashing V, V+1, V+2 and so on until enough bits exist, then truncates to
	 * n. Afterwards V is advanced using Hash(0x03 || V), C and the counter.
	 */
	public byte[] generate(int n, boolean prediction_resistance,
			byte[] additional_input) {

        int requested_number_of_bits = n << 3;
        if(prediction_resistance && resistant == false)
            throw new IllegalArgumentException(strings[14]);

        // Hitting the reseed limit or asking for prediction resistance forces a reseed; the
        // additional input is used by that reseed and then dropped.
        if(reseed_counter >= MAX_UNTIL_RESEED || prediction_resistance) {
            reseed(additional_input);
            additional_input = null;
        }

        byte[] returned_bits;
        // w = Hash(0x02 || V || additional_input), because digest(input) completes the hash over
        // bytes already fed by update; w is then combined into V with ByteAdder.add, given
        // seed_byte_count.
        if(additional_input != null) {
            hash.update((byte) 2);
            hash.update(V);
            byte w[] = hash.digest(additional_input );
            V = ByteAdder.add(seed_byte_count,V,w);
        }

        // Example: n = 40 with a 32-byte digest asks for 320 bits, so m = 2 and the loop yields 64
        // bytes, cut to 40. The counter starts as a clone, so V itself is not changed here.
        int m = ceilDiv(requested_number_of_bits , outlenbits);
        byte[] data = V.clone();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i=1;;i++){
            try{
                buffer.write(hash.digest(data));
            }catch(IOException ioe){
                throw new RuntimeException(ioe);
            }

            // The break comes after the write, so at least one digest is produced; n = 0 gives m =
            // 0, one digest, then truncation to an empty array.
            if(i >= m)  break;
            data = ByteAdder.add(seed_byte_count,data,encodeInt(1));
        }

        returned_bits = buffer.toByteArray();

        if(returned_bits.length > n){
            byte[] tmp = returned_bits;
            returned_bits = new byte[n];
            System.arraycopy(tmp,0,returned_bits,0,n);
        }

        byte H[] = null;
        hash.update((byte) 3);
        H = hash.digest(V);
        // The counter value before this call's increment is what gets added, encoded as 4
        // big-endian bytes.
        byte toBeAdded[] = encodeInt((int)reseed_counter);
        V = ByteAdder.add(seed_byte_count, V, H, C, toBeAdded);
        reseed_counter++;
        return returned_bits;
	}

    /**
     * Draws ss_bytes of fresh entropy and throws IllegalStateException when fewer remain, so each
     * reseed, including one per prediction-resistant generate, needs that many unread bytes in
     * entropy. V and C are then rebuilt as in instantiate, and the counter restarts at 1.
     */
    public void reseed(byte[] additional_input) {

        int adlen = 0;
        if(additional_input != null)
            adlen = additional_input.length;

        byte[] seed_material;
        byte [] ep = new byte[ss_bytes];
        try{
            entropy.get(ep);
        }catch (Exception e){
            throw new IllegalStateException(strings[3],e);
        }

        //temp = 0x01||V||ep||additional_input
        seed_material = new byte[1+V.length+ep.length+adlen];

        seed_material[0] = (byte) 1;

        int offset = 1;
        System.arraycopy(V,0,seed_material,offset,V.length);
        offset += V.length;
        System.arraycopy(ep,0,seed_material,offset,ep.length);

        offset += ep.length;
        if(adlen!=0)
            System.arraycopy(additional_input,0, seed_material,offset,adlen);

        V = hashDerivation(hash,outlenbits,seed_material,seedlen);
        byte[] newSeed = new byte[1+V.length];
        newSeed[0] = (byte) 0;
        System.arraycopy(V,0,newSeed,1,V.length);
        C  = hashDerivation(hash,outlenbits,newSeed,seedlen);
        reseed_counter = 1;

    }

    /**
     * Hash_df Derivation Function using a Hash Function
     */
    private byte[] hashDerivation(MessageDigest altDigest, int altOutlenBits, byte[] altData, int numBits) {
        byte[] result;

        byte[] outputBuffer = null;

        int no_iterations = ceilDiv(numBits,altOutlenBits);
        int remainBytes = ((numBits + 7) >> 3);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(remainBytes);

        for(int i = 1;i<=no_iterations;i++){
            altDigest.update((byte)i);

            altDigest.update(encodeInt(numBits));

            try{
                baos.write(altDigest.digest(altData));
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
        }

        result = baos.toByteArray();
        if(result.length > remainBytes){
            outputBuffer = result;
            result = new byte[remainBytes];
            System.arraycopy(outputBuffer,0,result,0,result.length);
        }

        return result;
    }

    private static final void writeInt(int i, byte[] buf, int offset)
    {
        // Big-endian: 440 = 0x1B8 becomes {0x00, 0x00, 0x01, 0xB8}.
        buf[offset++] = (byte)(i >>> 24);
        buf[offset++] = (byte)(i >>> 16);
        buf[offset++] = (byte)(i >>> 8);
        buf[offset]   = (byte)i;
    }

    private static final byte[] encodeInt(int i)
    {
        byte[] buf = new byte[4];
        writeInt(i, buf, 0);
        return buf;
    }

    private int ceilDiv(int reqBits, int outlenBits) {
        // Rounds up: 440 over 256 is 1 remainder 184, giving 2. A negative count is made positive
        // first, and a non-positive divisor throws.
        if(outlenBits <=0)
            throw new IllegalArgumentException(strings[8]);
        if(reqBits < 0)
            reqBits = -reqBits;
        int div = reqBits/outlenBits;
        if(div*outlenBits != reqBits)
            div++;
        return div;
    }

    private static final String strings[];
    static {
        // DEFAULT_DIGEST_ALG is final, so it is assigned in this static block; engineNextBytes and
        // engineSetSeed use it when no digest name was given.
        DEFAULT_DIGEST_ALG = decodeString("");
        String encoded[] = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String s [] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
            s[n] = decodeString(encoded[n]);
        strings = s;
    }

    // XOR-decodes an embedded string with a repeating 5-value mask
    private static String decodeString(String value) {
        char buffer[] = value.toCharArray();
        for (int i = 0; i < buffer.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 23;
                    break;
                case 3:
                    mask = 104;
                    break;
                default:
                    mask = 56;
                    break;
            }
            buffer[i] = (char) (buffer[i] ^ mask);
        }
        return new String(buffer).intern();
    }
}
