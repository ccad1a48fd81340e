package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd40BitRC2
           extends CipherSpi
{
    // 算法相关常量
    private static final int SALT_LENGTH = 20; // 盐长度（字节）
    protected byte[] salt; // 盐
    protected int iterationCount = 10; // 迭代次数

    protected RC2 cipher; // RC2 加密实现

    // 字符串表（混淆/运行时解密）
    private static final String[] encryptedStrings;

    static {
        String[] table;
        int idx = 0;
        int state = -1;
        String key = "";
        table = new String[18];
        String decrypted;
        decryptLoop:
        do {
            int k = state;
            char[] chars = key.toCharArray();
            int len = chars.length;
            char[] dec = chars;
            for (int pos = 0; pos < len; pos++) {
                char c = dec[pos];
                int mod = pos % 5;
                int xor;
                if (mod == 0) xor = 0x30;
                else if (mod == 1) xor = 0x7e;
                else if (mod == 2) xor = 0x63;
                else if (mod == 3) xor = 0x0b;
                else xor = 0x0e;
                dec[pos] = (char)(c ^ xor);
            }
            decrypted = new String(dec).intern();
            switch (k) {
                default:
                    table[idx] = decrypted;
                    idx = 1;
                    key = "";
                    state = 0;
                    break;
                case 0:
                    table[idx] = decrypted;
                    idx = 2;
                    key = "";
                    state = 1;
                    break;
                case 1:
                    table[idx] = decrypted;
                    idx = 3;
                    key = "";
                    state = 2;
                    break;
                case 2:
                    table[idx] = decrypted;
                    idx = 4;
                    key = "";
                    state = 3;
                    break;
                case 3:
                    table[idx] = decrypted;
                    idx = 5;
                    key = "";
                    state = 4;
                    break;
                case 4:
                    table[idx] = decrypted;
                    idx = 6;
                    key = "";
                    state = 5;
                    break;
                case 5:
                    table[idx] = decrypted;
                    idx = 7;
                    key = "";
                    state = 6;
                    break;
                case 6:
                    table[idx] = decrypted;
                    idx = 8;
                    key = "";
                    state = 7;
                    break;
                case 7:
                    table[idx] = decrypted;
                    idx = 9;
                    key = "";
                    state = 8;
                    break;
                case 8:
                    table[idx] = decrypted;
                    idx = 10;
                    key = "";
                    state = 9;
                    break;
                case 9:
                    table[idx] = decrypted;
                    idx = 11;
                    key = "";
                    state = 10;
                    break;
                case 10:
                    table[idx] = decrypted;
                    idx = 12;
                    key = "";
                    state = 11;
                    break;
                case 11:
                    table[idx] = decrypted;
                    idx = 13;
                    key = "";
                    state = 12;
                    break;
                case 12:
                    table[idx] = decrypted;
                    idx = 14;
                    key = "";
                    state = 13;
                    break;
                case 13:
                    table[idx] = decrypted;
                    idx = 15;
                    key = "";
                    state = 14;
                    break;
                case 14:
                    table[idx] = decrypted;
                    idx = 16;
                    key = "";
                    state = 15;
                    break;
                case 15:
                    table[idx] = decrypted;
                    idx = 17;
                    key = "";
                    state = 16;
                    break;
                case 16:
                    table[idx] = decrypted;
                    break decryptLoop;
            }
        } while (true);
        encryptedStrings = table;
    }

    // 构造器：检查安全、初始化 RC2 cipher
    public PBEWithSHAAnd40BitRC2()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (!IBMJCE.isTrustedClass(getClass())) {
            throw new SecurityException(encryptedStrings[11]);
        }
        cipher = new RC2(encryptedStrings[10], encryptedStrings[7]);
    }

    // 只支持一种模式，其它模式抛异常
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        if ((mode != null) && (!mode.equalsIgnoreCase(encryptedStrings[10]))) {
            throw new NoSuchAlgorithmException(encryptedStrings[9] + mode);
        }
    }

    // 只支持一种填充方式，其它 padding 抛异常
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if ((padding != null) && (!padding.equalsIgnoreCase(encryptedStrings[7]))) {
            throw new NoSuchPaddingException(encryptedStrings[8] + padding);
        }
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    // 导出算法参数（盐和迭代次数），供解密方使用
    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters params = null;
        if (salt == null)
        {
            return null;
        }
        // 构造 PBEParameterSpec
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            // 获取算法参数对象并初始化
            params = AlgorithmParameters.getInstance(encryptedStrings[13], encryptedStrings[16]);
            params.init(pbeParameterSpec);
            return params;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(encryptedStrings[12]);
        }
        catch (InvalidParameterSpecException e)
        {
            throw new RuntimeException(pbeParameterSpec.getClass() + encryptedStrings[15]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(encryptedStrings[14]);
        }
    }

    // 初始化 cipher，不带参数
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // 解密/解包（OPMODE 2/4）必须提供参数
        if ((opmode == 2) || (opmode == 4))
        {
            throw new InvalidKeyException(encryptedStrings[4]);
        }
        try
        {
            // 调用带参数的 engineInit
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    // 关键：初始化 cipher，支持密钥和参数
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // 解密/解包模式必须提供 params
        if (((opmode != 2) && (opmode != 4)) || (params != null)) {
            try {
                // 检查密钥算法
                if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(encryptedStrings[1])))
                {
                    throw new InvalidKeyException(encryptedStrings[3]);
                }
                if (params != null)
                {
                    if (!(params instanceof PBEParameterSpec)) {
                        throw new InvalidAlgorithmParameterException(encryptedStrings[5]);
                    }
                    salt = ((PBEParameterSpec)params).getSalt(); // 盐
                    if (salt.length < 8) {
                        throw new InvalidAlgorithmParameterException(encryptedStrings[0]);
                    }
                    iterationCount = ((PBEParameterSpec)params).getIterationCount(); // 迭代次数
                }
                else // 没有参数，自动生成参数
                {
                    salt = new byte[SALT_LENGTH];
                    random.nextBytes(salt);
                }
                byte[] pbeKeyBytes = key.getEncoded();
                // Derive the key and the IV: id 1 gives the key, id 2 the IV
                byte id = Pkcs12KeyDerivation.ID_KEY;
                String digest = encryptedStrings[2];
                char[] password = new char[pbeKeyBytes.length];
                for (int i = 0; i < password.length; i++) {
                    password[i] = ((char)(pbeKeyBytes[i] & 0x7F)); // 忽略高位
                }
                Arrays.fill(pbeKeyBytes, (byte)0); // 清除原始密码
                // 派生RC2密钥（40位=5字节）
                byte[] rawKey = Pkcs12KeyDerivation.deriveKey(id, digest, password, salt, iterationCount, 5);
                RC2SecretKey encKey = new RC2SecretKey(rawKey);
                // 派生IV（RC2块长度8字节）
                byte[] iv = Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.ID_IV, digest, password, salt, iterationCount, 8);

                Arrays.fill(password, ' '); // 清除密码
                // 构造RC2参数规范（40位有效密钥+IV）
                RC2ParameterSpec ks = new RC2ParameterSpec(40, iv);
                cipher.engineInit(opmode, encKey, ks, random);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e.toString());
            }
            return;
        }
        throw new InvalidAlgorithmParameterException(encryptedStrings[4]);
    }

    // 重载：支持 AlgorithmParameters 参数形式
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec paramSpec = null; // 初始化为null
        if (params != null) // 如果params不为null，才尝试获取参数规范
        {
            try {
                // 尝试将AlgorithmParameters转换为PBEParameterSpec（密码基加密参数）
                paramSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(encryptedStrings[17]);
            }
        }
        // 调用另一个重载的engineInit方法，传入参数规范
        engineInit(opmode, key, paramSpec, random);
    }

    // 对输入数据进行加密/解密更新
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        return 40; // 有效密钥长度（bits）
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrappedKey = null;
        try
        {
            byte[] encodedKey = key.getEncoded();
            if ((encodedKey == null) || (encodedKey.length == 0))
            {
                throw new InvalidKeyException(encryptedStrings[6]);
            }
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch (BadPaddingException bpE)
        {
            wrappedKey = null;
        }
        return wrappedKey;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedJCEKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encodedKey = null;
        try
        {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpE)
        {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException iE)
        {
            throw new InvalidKeyException();
        }

        Key unwrappedKey = null;
        switch (wrappedKeyType)
        {
            case 1:
                unwrappedKey = ConstructKeys.constructPublicKey(encodedKey, wrappedJCEKeyAlgorithm);
                break;
            case 2:
                unwrappedKey = ConstructKeys.constructPrivateKey(encodedKey, wrappedJCEKeyAlgorithm);
                break;
            case 3:
                unwrappedKey = ConstructKeys.constructSecretKey(encodedKey, wrappedJCEKeyAlgorithm);
        }
        return unwrappedKey;
    }
}
