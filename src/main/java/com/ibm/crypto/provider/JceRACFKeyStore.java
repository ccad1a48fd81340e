package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * This class represents the RACF keystore.
 * The private key block is encapsulated by an
 * EncryptedPrivateKeyInfo object.
 */
public final class JceRACFKeyStore extends KeyStoreSpi {
   private final static int MAGIC = -825308465;

   /*
    * JceRACFKeyStore file format v1.
    */
   private final static int FORMAT_V1 = 1;

   /*
    * JceRACFKeyStore file format v2.
    * This version allows the use of generic certificate factories.
    */
   private final static int FORMAT_V2 = 2;

   /**
    * Header for this keystore.
    */
   private final static String header;

   /**
    * Trace facility, null when tracing is off.
    */
   private static Debug debug;

   /**
    * Class name passed to the trace facility.
    */
   private static String className;

   /**
    * Entries
    */
   private Hashtable entries = new Hashtable();

   /**
    * Replaced or deleted entries that had an owner.
    */
   private Hashtable previousEntries = new Hashtable();

   private static final String[] strings;

   // Obfuscated string table; every entry is decoded once at class load.
   static {
      header = decode(toChars(""));
      String[] table = new String[70];
      table[0] = decode(toChars(""));
      table[1] = decode(toChars(""));
      table[2] = decode(toChars(""));
      table[3] = decode(toChars(""));
      table[4] = decode(toChars(""));
      table[5] = decode(toChars(""));
      table[6] = decode(toChars(""));
      table[7] = decode(toChars(""));
      table[8] = decode(toChars(""));
      table[9] = decode(toChars(""));
      table[10] = decode(toChars(""));
      table[11] = decode(toChars(""));
      table[12] = decode(toChars(""));
      table[13] = decode(toChars(""));
      table[14] = decode(toChars(""));
      table[15] = decode(toChars(""));
      table[16] = decode(toChars(""));
      table[17] = decode(toChars(""));
      table[18] = decode(toChars(""));
      table[19] = decode(toChars(""));
      table[20] = decode(toChars(""));
      table[21] = decode(toChars(""));
      table[22] = decode(toChars(""));
      table[23] = decode(toChars(""));
      table[24] = decode(toChars(""));
      table[25] = decode(toChars(""));
      table[26] = decode(toChars(""));
      table[27] = decode(toChars(""));
      table[28] = decode(toChars(""));
      table[29] = decode(toChars(""));
      table[30] = decode(toChars(""));
      table[31] = decode(toChars(""));
      table[32] = decode(toChars(""));
      table[33] = decode(toChars(""));
      table[34] = decode(toChars(""));
      table[35] = decode(toChars(""));
      table[36] = decode(toChars(""));
      table[37] = decode(toChars(""));
      table[38] = decode(toChars(""));
      table[39] = decode(toChars(""));
      table[40] = decode(toChars(""));
      table[41] = decode(toChars(""));
      table[42] = decode(toChars(""));
      table[43] = decode(toChars(""));
      table[44] = decode(toChars(""));
      table[45] = decode(toChars(""));
      table[46] = decode(toChars(""));
      table[47] = decode(toChars(""));
      table[48] = decode(toChars(""));
      table[49] = decode(toChars(""));
      table[50] = decode(toChars(""));
      table[51] = decode(toChars(""));
      table[52] = decode(toChars(""));
      table[53] = decode(toChars(""));
      table[54] = decode(toChars(""));
      table[55] = decode(toChars(""));
      table[56] = decode(toChars(""));
      table[57] = decode(toChars(""));
      table[58] = decode(toChars(""));
      table[59] = decode(toChars(""));
      table[60] = decode(toChars(""));
      table[61] = decode(toChars(""));
      table[62] = decode(toChars(""));
      table[63] = decode(toChars(""));
      table[64] = decode(toChars(""));
      table[65] = decode(toChars(""));
      table[66] = decode(toChars(""));
      table[67] = decode(toChars(""));
      table[68] = decode(toChars(""));
      table[69] = decode(toChars(""));
      strings = table;
      debug = Debug.getInstance(decode(toChars("")));
      className = decode(toChars(""));
   }


   /**
    * Returns the key associated with the given alias, using the given
    * password to recover it.
    *
    * @param alias the alias name
    * @param password the password for recovering the key
    *
    * @return the requested key, or null if the given alias does not exist
    *
    * @exception NoSuchAlgorithmException if the algorithm for recovering
    * the key cannot be found
    * @exception UnrecoverableKeyException if the key cannot be recovered
    * (e.g., because the given password is wrong).
    */
   @Override
   public Key engineGetKey (String alias, char[] password)
                             throws NoSuchAlgorithmException,
                                    UnrecoverableKeyException
   {
      if (debug != null) {
         // the password is not traced
         Object[] args = {alias, null};
         debug.entry (16384L, className, strings[47], args);
      }

      if (alias == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[6]);

         if (debug != null) {
            debug.exception (16384L, className, strings[47], e);
            debug.exit (16384L, className, strings[47]);
         }
         throw e;
      }

      Key key = null;
      char[] keyPassword = ((password==null) ? strings[13].toCharArray() : password);

      Object entry = findEntry (alias);
      if (entry == null || (entry instanceof TrustedCertEntryRACF)) {
         return null;
      }
      else {
         KeyProtector2 kp = new KeyProtector2 (keyPassword);
         byte[] encrKey;
         if (entry instanceof PrivateKeyEntryRACF) {
            encrKey = ((PrivateKeyEntryRACF)entry).protectedKey;
            EncryptedPrivateKeyInfo encrInfo = null;
            try {
               encrInfo = new EncryptedPrivateKeyInfo (encrKey);
            }
            catch (IOException ioe) {
               throw new UnrecoverableKeyException (strings[46]);
            }
            key = kp.recoverKey (encrInfo);
         }
      }

      if (debug != null)
         debug.exit (16384L, className, strings[47], key);

      return key;
   }

 
   /**
    * Returns the certificate chain associated with the given alias.
    * This method successfully returns/computes if the alias is private key.
    * If the alias is trusted certificate, then this method 
    * returns null indicating a certificate chain is not computed. 
    *
    * @param alias the alias name
    *
    * @return the certificate chain (ordered with the
    * user's certificate first and the root certificate authority last).
    */
   @Override
   public Certificate[] engineGetCertificateChain (String alias)
   {
      if (debug != null)
         debug.entry (16384L, className, strings[38], alias);

      if (alias == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[6]);
         if (debug != null) {
            debug.exception (16384L, className, strings[38], e);
            debug.exit (16384L, className, strings[38]);
         }
         throw e;
      }

      Object entry = findEntry (alias);
      Certificate[] chain = null;
      if (entry != null) {
         if (entry instanceof PrivateKeyEntryRACF) {
            if (((PrivateKeyEntryRACF)entry).chain != null)
               chain = ((PrivateKeyEntryRACF)entry).chain.clone();
         }
      }

      if (debug != null)
         debug.exit (16384L, className, strings[38], chain);

      return chain;
   }


   /**
    * Returns the certificate associated with the given alias.
    *
    * @param alias the alias name
    *
    * @return the certificate, or null if the given alias does not exist or
    * does not contain a certificate.
    */
   @Override
   public Certificate engineGetCertificate (String alias)
   {
      if (debug != null)
         debug.entry (16384L, className, strings[9], alias);

      if (alias == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[6]);
         if (debug != null) {
            debug.exception (16384L, className, strings[9], e);
            debug.exit (16384L, className, strings[9]);
         }
         throw e;
      }

      Object entry = findEntry (alias);
      Certificate cert = null;
      if (entry != null) {
         if (entry instanceof TrustedCertEntryRACF) {
            cert = ((TrustedCertEntryRACF)entry).cert;
         } else if (entry instanceof PrivateKeyEntryRACF) {
            if (((PrivateKeyEntryRACF)entry).chain != null)
               cert = ((PrivateKeyEntryRACF)entry).chain[0];
         }
      }

      if (debug != null)
         debug.exit (16384L, className, strings[9], cert);

      return cert;
   }


   /**
    * Returns the creation date of the entry identified by the given alias.
    *
    * @param alias the alias name
    *
    * @return the creation date of this entry, or null if the given alias does
    * not exist
    */
   @Override
   public Date engineGetCreationDate (String alias)
   {
      if (debug != null)
         debug.entry (16384L, className, strings[10], alias);

      if (alias == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[6]);

         if (debug != null) {
            debug.exception (16384L, className, strings[10], e);
            debug.exit (16384L, className, strings[10]);
         }
         throw e;
      }

      Object entry = findEntry (alias);
      Date date = null;
      if (entry != null) {
         if (entry instanceof TrustedCertEntryRACF)
            date = new Date(((TrustedCertEntryRACF)entry).date.getTime());
         else if (entry instanceof PrivateKeyEntryRACF)
            date = new Date(((PrivateKeyEntryRACF)entry).date.getTime());
      }

      if (debug != null)
         debug.exit (16384L, className, strings[10], date);

      return date;
   }


   @Override
   public void engineSetEntry (String alias, KeyStore.Entry entry,
                               KeyStore.ProtectionParameter protParam)
                                   throws KeyStoreException
   {
      if (debug != null) {
         Object[] args = {alias, entry, protParam};
         debug.entry (16384L, className, strings[52], args);
      }

      // Perform basic checks on the alias:
      //    - Must not be null.
      //    - Must be between 1 and 32 characters long.

      checkAlias (alias);

      // Only check for conflict of key if an entry for that alias already exists.

      if (engineContainsAlias (alias)) {
         PrivateKey key = null;
         Certificate cert = null;
         if (entry instanceof KeyStore.TrustedCertificateEntry) {
            cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
         }
         else if (entry instanceof KeyStore.PrivateKeyEntry) {
            key = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
            cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
         }

         validateKeyEntry (alias, key, cert, strings[51]);
      }

      super.engineSetEntry (alias, entry, protParam);

      if (debug != null)
         debug.exit (16384L, className, strings[52]);
   }


   /**
    * Assigns the given key to the given alias, protecting it with the given
    * password.
    *
    * <p>The given key must be accompanied by a certificate chain certifying
    * the corresponding public key.
    * <p>If the given alias already exists, the keystore information
    * associated with it is overridden by the given key and
    * certificate chain.
    *
    * @param alias the alias name
    * @param key the key to be associated with the alias
    * @param password the password to protect the key
    * @param chain the certificate chain for the corresponding public
    * key
    *
    * @exception KeyStoreException if the given key cannot be protected, or
    * if this operation fails for some other reason
    */
   @Override
   public void engineSetKeyEntry (String alias, Key key, char[] password,
                                  Certificate chain[])
                                              throws KeyStoreException
   {
      if (debug != null) {
         // the password is not traced
         Object[] args = {alias, key, null, chain};
         debug.entry (16384L, className, strings[31], args);
      }

      if (key instanceof SecretKey) {
         IllegalArgumentException e = new IllegalArgumentException(strings[36]);

         if (debug != null) {
            debug.exception (16384L, className, strings[31], e);
            debug.exit (16384L, className, strings[31]);
         }
         throw e;
      }

      checkAlias (alias);

      if (chain == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                     (strings[33]);

         if (debug != null) {
            debug.exception (16384L, className, strings[31], e);
            debug.exit (16384L, className, strings[31]);
         }
         throw e;
      }

      if ( chain.length == 0 ) {
         IllegalArgumentException e = new IllegalArgumentException
                                     (strings[30]);

         if (debug != null) {
            debug.exception (16384L, className, strings[31], e);
            debug.exit (16384L, className, strings[31]);
         }
         throw e;
      }
      
      if (key == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                     (strings[37]);

         if (debug != null) {
            debug.exception (16384L, className, strings[31], e);
            debug.exit (16384L, className, strings[31]);
         }
         throw e;
      }
     
      char[] keyPassword = ((password==null) ? strings[13].toCharArray() : password);
    

      // Only check for conflict of key if an entry for that alias already exists.
      if (engineContainsAlias(alias))
      {
         validateKeyEntry(alias, (PrivateKey) key, chain[0], strings[35]);
      }
      PrivateKeyEntryRACF newEntry = null;
      // This should only be accessed by the one thread at a time
      synchronized (entries) 
      {

         if (key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey) 
         {
            newEntry = createPrivateKeyEntry(alias, key, keyPassword, chain);
            if (newEntry != null) {
               Object oldEntry = findEntry(alias);
               
               if (oldEntry != null) {
                  String owner = null;
                  if (oldEntry instanceof TrustedCertEntryRACF) { 
                     owner = ((TrustedCertEntryRACF)oldEntry).certOwner;
                  }
                  else if (oldEntry instanceof PrivateKeyEntryRACF) {
                     owner = ((PrivateKeyEntryRACF)oldEntry).certOwner;
                  }
                  // Keep the replaced entry if it has an owner.
                  if (owner != null) {
                     previousEntries.put(alias, oldEntry);                                      
                  }
                  entries.values().remove(oldEntry);
               }
               entries.put(alias, newEntry);
            }


         }
         else
         {
            if (key instanceof DSAPrivateKey)
            {
               KeyStoreException e = new KeyStoreException(strings[32]);
               if (debug != null) {
                  debug.exception (16384L, className, strings[31], e);
                  debug.exit (16384L, className, strings[31]);
               }
               throw e;
            }
            KeyStoreException e = new KeyStoreException(strings[34]);
            if (debug != null) {
               debug.exception (16384L, className, strings[31], e);
               debug.exit (16384L, className, strings[31]);
            }
            throw e;
         }
      }

      if (debug != null)
         debug.exit (16384L, className, strings[31]);
   }


   private PrivateKeyEntryRACF createPrivateKeyEntry (String alias,
                                                      Key key,
                                                      char[] password,
                                                      Certificate chain[])
                                                      throws KeyStoreException
   {
      if (debug != null) {
         // the password is not traced
         Object[] args = {alias, key, null, chain};
         debug.entry (16384L, className, strings[49], args);
      }

      KeyProtector2 kp = new KeyProtector2 (password);
      PrivateKeyEntryRACF newEntry = new PrivateKeyEntryRACF();
      
      newEntry.alias = new String(alias);
      newEntry.certOwner = null;
      newEntry.date = new Date();
      try {
         newEntry.protectedKey = kp.protectWithMd5TripleDes ((PrivateKey)key);
      } catch (Exception e) {
         KeyStoreException kse =  new KeyStoreException(strings[50], e);
         if (debug != null) {
            debug.exception (16384L, className, strings[49], e);
            debug.exception (16384L, className, strings[49], kse);
            debug.exit (16384L, className, strings[49]);
         }
         throw kse;
      } 
      
      newEntry.chain = chain.clone();

      if (debug != null)
         debug.exit (16384L, className, strings[49], newEntry);

      return newEntry;
   }
      
   private void checkAlias (String alias) 
   {
      if (debug != null)
         debug.entry (16384L, className, strings[7], alias);

      if (alias == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[6]);
         if (debug != null) {
            debug.exception (16384L, className, strings[7], e);
            debug.exit (16384L, className, strings[7]);
         }
         throw e;
      }

      if (alias.length() < 1)
      {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[5]);
         if (debug != null) {
            debug.exception (16384L, className, strings[7], e);
            debug.exit (16384L, className, strings[7]);
         }
         throw e;
      }

      if (alias.length() > 32)
      {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[8]);
         if (debug != null) {
            debug.exception (16384L, className, strings[7], e);
            debug.exit (16384L, className, strings[7]);
         }
         throw e;
      }

      if (debug != null)
         debug.exit (16384L, className, strings[7]);
   }

   /**
    * Assigns the given key to the given alias, protecting it with the given
    * password.
    *
    * @param alias the alias name
    * @param key the key (in protected format) to be associated with the alias
    * @param chain the certificate chain for the corresponding public
    * key (only useful if the protected key is of type
    * <code>java.security.PrivateKey</code>).
    *
    * @exception KeyStoreException if this operation fails
    *       (because this method is not supported for this keystore type).
    */
   @Override
   public void engineSetKeyEntry (String alias, byte[] key, Certificate[] chain)
                                          throws KeyStoreException
   {
      if (debug != null) {
         Object[] args = {alias, key, chain};
         debug.entry (16384L, className, strings[31], args);
      }

      KeyStoreException e = new KeyStoreException (strings[53]);

      if (debug != null) {
         debug.exception (16384L, className, strings[31], e);
         debug.exit (16384L, className, strings[31]);
      }
      throw e;
   }


   /**
    * Assigns the given certificate to the given alias.
    *
    * @param alias the alias name
    * @param cert the certificate
    *
    * @exception KeyStoreException if the given alias already exists,
    * and this operation cannot proceed to overwrite the alias
    */
   @Override
   public void engineSetCertificateEntry (String alias, Certificate cert)
                                                  throws KeyStoreException
   {
      if (debug != null)
         debug.entry (16384L, className, strings[3], alias, cert);

      // This should only be accessed by the one thread at a time         
      synchronized (entries) {
         checkAlias(alias);
         // Only check for conflict of key if an entry for that alias already exists.
         if (engineContainsAlias(alias))
         {
            validateKeyEntry(alias, null, cert, strings[0]);
         }

         if (cert == null) {
            IllegalArgumentException e = new IllegalArgumentException
                                      (strings[2]);

            if (debug != null) {
               debug.exception (16384L, className, strings[4], e);
               debug.exit (16384L, className, strings[4]);
            }
            throw e;
         }

         // A private key entry cannot be overwritten by a certificate.
         Object oldEntry = findEntry(alias);
         if ((oldEntry != null) && !(oldEntry instanceof TrustedCertEntryRACF)) {
            KeyStoreException e = new KeyStoreException(strings[1]);

            if (debug != null) {
               debug.exception (16384L, className, strings[4], e);
               debug.exit (16384L, className, strings[4]);
            }
            throw e;

         }

         TrustedCertEntryRACF newEntry = new TrustedCertEntryRACF();

         newEntry.alias = new String(alias);
         newEntry.certOwner = null;
         newEntry.date = new Date();
         newEntry.cert = cert;
         if (oldEntry != null) {
             if (((TrustedCertEntryRACF)oldEntry).certOwner != null) {
                previousEntries.put(alias, oldEntry);
             }
             entries.values().remove(oldEntry);
         }
         entries.put(alias, newEntry);
      }   //synchronized

      if (debug != null)
         debug.exit (16384L, className, strings[4]);

   } 

   /**
    * validateKeyEntry - validates a certificate associated with a privateKeyEntry or a TrustedCertificateEntry.
    *                    The validation includes verifying that the certificate is a X509Certificate and that it
    *                    is not expired, and that the certificate already stored for the alias is not expired.
    *
    * @param alias - alias of entry to be validated
    * @param key   - associated PrivateKey extracted from the PrivateKeyEntry associated with the certChain.
    * @param x509Cert - an X509Certificate
    * @param emsg - a String used only to generate exception messages
    */
   private void validateKeyEntry(String alias, PrivateKey key, Certificate x509Cert, String emsg) 
                                                              throws KeyStoreException
   {
      if (debug != null) {
         debug.entry (16384L, className, strings[54], emsg);
         new HexDumpEncoder();
      }
      
      if ((true == engineIsKeyEntry(alias)) && (null == key)) {
         // Attempting to overwrite a key entry with cert and no private key.
         KeyStoreException rce = new KeyStoreException(
                                              strings[59] + emsg + strings[66] + strings[62]);

         if (debug != null) {
            debug.exception (16384L, className, strings[54], rce);
            debug.exit (16384L, className, strings[54], strings[67]);
         }
         throw rce;
      }

      if ((true == engineIsCertificateEntry(alias)) && (null != key)) {
         // Attempting to overwrite a certificate entry with a private key.
         KeyStoreException rce = new KeyStoreException(
                                              strings[59] + emsg + strings[66] + strings[64]);

         if (debug != null) {
             debug.exception (16384L, className, strings[54], rce);
             debug.exit (16384L, className, strings[54], strings[67]);
         }
         throw rce;
      }

      if (null == x509Cert) {
            KeyStoreException rce = new KeyStoreException(
                                                strings[59] + emsg + strings[66] + strings[65]);
            if (debug != null) {
                debug.exception (16384L, className, strings[54], rce);
                debug.exit (16384L, className, strings[54], strings[67]);
            }
            throw rce;
      }

      if (!(x509Cert instanceof X509Certificate)) {
         KeyStoreException rce = new KeyStoreException(
                                              strings[63] + emsg + strings[66] + strings[57]);

         if (debug != null) {
             debug.exception (16384L, className, strings[54], rce);
             debug.exit (16384L, className, strings[54], strings[67]);
         }
         throw rce;
      }

      try {
         ((X509Certificate)x509Cert).checkValidity();
      }
      catch (Exception e) {
         if (e instanceof CertificateExpiredException) {
            KeyStoreException rce = new KeyStoreException(
                                                 strings[59] + emsg + strings[66] + strings[61]);

            if (debug != null) {
               debug.exception (16384L, className, strings[54], rce);
               debug.exit (16384L, className, strings[54], strings[67]);
            }
            throw rce;
         }
         RuntimeException rte = new RuntimeException(strings[56] + emsg + "", e);
         if (debug != null) {
            debug.exception (16384L, className, strings[54], rte);
            debug.exit (16384L, className, strings[54], strings[58]);
         }
         throw rte;
      }

      try {
         ((X509Certificate)engineGetCertificate(alias)).checkValidity();
      }
      catch (Exception e) {
         if (e instanceof CertificateExpiredException) {
            KeyStoreException rce = new KeyStoreException(
                                                 strings[59] + emsg + strings[66] + strings[60]);

            if (debug != null) {
               debug.exception (16384L, className, strings[54], rce);
               debug.exit (16384L, className, strings[54], strings[67]);
            }
            throw rce;
         }
         RuntimeException rte = new RuntimeException(strings[55] + emsg + "", e);
         if (debug != null) {
            debug.exception (16384L, className, strings[54], rte);
            debug.exit (16384L, className, strings[54], strings[67]);
         }
         throw rte;
      }
      if (debug != null) {
        debug.exit (16384L, className, strings[54], strings[68]);
      }
      return;

   }           

   /**
    * Deletes the entry identified by the given alias from this keystore.
    *
    * @param alias the alias name
    *
    */
   @Override
   public void engineDeleteEntry (String alias) throws KeyStoreException
   {
      if (debug != null)
         debug.entry (16384L, className, strings[14], alias);

      if (alias == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                              (strings[6]);

         if (debug != null) {
            debug.exception (16384L, className, strings[14], e);
            debug.exit (16384L, className, strings[14]);
         }
         throw e;
      }
      synchronized (entries) {
         Object entry = findEntry (alias);
         if (entry != null) {
            String owner = null;
            if (entry instanceof TrustedCertEntryRACF) {
               owner = ((TrustedCertEntryRACF)entry).certOwner;
            }
            else if (entry instanceof PrivateKeyEntryRACF) {
               owner = ((PrivateKeyEntryRACF)entry).certOwner;
            }
            if (owner != null) {
               previousEntries.put(alias, entry);                                      
            }
            entries.values().remove (entry);
         }
      } //synchronized
      if (debug != null)
         debug.exit (16384L, className, strings[14]);
   }


   /**
    * Lists all the alias names of this keystore.
    *
    * @return enumeration of the alias names
    */
   @Override
   public Enumeration engineAliases()
   {
      if (debug != null) {
         debug.entry (16384L, className, strings[45]);
         debug.exit (16384L, className, strings[45], entries.keys());
      }
      return entries.keys();
   }


   /**
    * Checks if the given alias exists in this keystore.
    *
    * @param alias the alias name
    *
    * @return true if the alias exists, false otherwise
    */
   @Override
   public boolean engineContainsAlias (String alias)
   {
      if (debug != null)
         debug.entry (16384L, className, strings[69], alias);

      if (alias == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[6]);

         if (debug != null) {
            debug.exception (16384L, className, strings[69], e);
            debug.exit (16384L, className, strings[69]);
         }
         throw e;
      }

      boolean rv = false;

      Object entry = findEntry (alias);
      if (entry != null) {
         rv = true;
      }

      if (debug != null)
         debug.exit (16384L, className, strings[69], new Boolean(rv));

      return rv;
   }


   /**
    * Retrieves the number of entries in this keystore.
    *
    * @return the number of entries in this keystore
    */
   @Override
   public int engineSize()
   {
      if (debug != null) {
         debug.entry (16384L, className, strings[39]);
         debug.exit (16384L, className, strings[39], entries.size());
      }
      return entries.size();
   }


   /**
    * Returns true if the entry identified by the given alias
    * was created by a call to <code>setKeyEntry</code>,
    * or created by a call to <code>setEntry</code>
    * with a <code>PrivateKeyEntry</code>
    *
    * @param alias the alias for the keystore entry to be checked
    *
    * @return true if the entry identified by the given alias is a
    * key entry, false otherwise.
    */
   @Override
   public boolean engineIsKeyEntry (String alias )
   {
      if (debug != null)
         debug.entry (16384L, className, strings[15], alias);

      if (alias == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[6]);

         if (debug != null) {
            debug.exception (16384L, className, strings[15], e);
            debug.exit (16384L, className, strings[15]);
         }
         throw e;
      }

      boolean rv = false;

      Object entry = findEntry(alias);
      if (entry != null) {
         if (entry instanceof PrivateKeyEntryRACF) {
            rv = true;
         }
      }

      if (debug != null)
         debug.exit (16384L, className, strings[15], rv);

      return rv;
   }


   /**
    * Returns true if the entry identified by the given alias
    * was created by a call to <code>setCertificateEntry</code>,
    * or created by a call to <code>setEntry</code>
    * with a <code>TrustedCertificateEntry</code>
    *
    * @param alias the alias for the keystore entry to be checked
    *
    * @return true if the entry identified by the given alias contains a
    * trusted certificate, false otherwise.
    */
   @Override
   public boolean engineIsCertificateEntry (String alias)
   {
      if (debug != null)
         debug.entry (16384L, className, strings[48], alias);

      if (alias == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                                 (strings[6]);

         if (debug != null) {
            debug.exception (16384L, className, strings[48], e);
            debug.exit (16384L, className, strings[48]);
         }
         throw e;
      }

      boolean rv = false;

      Object entry = findEntry(alias);
      if (entry != null) {
         if (entry instanceof TrustedCertEntryRACF) {
            rv = true;
         }
      }

      if (debug != null)
         debug.exit (16384L, className, strings[48], rv);

      return rv;
   }


   /**
    * Returns the (alias) name of the first keystore entry whose certificate 
    * matches the given certificate.
    *
    * <p>This method attempts to match the given certificate with each
    * keystore entry that contains a certificate. It returns the
    * first entry where the certificate matches.
    *
    * @param cert the certificate to match with.
    *
    * @return the name of the first matching keystore entry,
    * or null if no matching entry is found.
    */
   @Override
   public String engineGetCertificateAlias (Certificate cert)
   {
      if (debug != null)
         debug.entry (16384L, className, strings[16], cert);

      Enumeration aliases = entries.keys();
      while (aliases.hasMoreElements()) {
         Certificate thisCert = null;
         String alias = (String)aliases.nextElement();
         Object entry = entries.get(alias);
         if (entry instanceof TrustedCertEntryRACF) {
            thisCert = ((TrustedCertEntryRACF)entry).cert;
         } else if (entry instanceof PrivateKeyEntryRACF) {
            if (((PrivateKeyEntryRACF)entry).chain != null)
               thisCert = ((PrivateKeyEntryRACF)entry).chain[0];
            else
               continue;
         } else {
            continue;
         }

         if (thisCert.equals(cert)) {
            if (debug != null)
               debug.exit (16384L, className, strings[16], alias);
            return alias;
         }
      }

      if (debug != null)
         debug.exit (16384L, className, strings[16], null);

      return null;
   }


   /**
    * Stores this keystore into the given output stream, and protects its
    * integrity with the given password.
    *
    * @param stream the output stream to which this keystore is written.
    * @param password the password to generate the keystore integrity check
    *
    * @exception IOException if there was an I/O problem with data
    * @exception NoSuchAlgorithmException if the appropriate data integrity
    * algorithm could not be found
    * @exception CertificateException if any of the certificates included in
    * the keystore data could not be stored
    */
   @Override
   public void engineStore (OutputStream stream, char[] password)
                                    throws IOException, 
                                           NoSuchAlgorithmException, 
                                           CertificateException
   {
      if (debug != null)
         // the password is not traced
         debug.entry (16384L, className, strings[12], stream, (Object) null);

      if (stream == null) {
         IllegalArgumentException e = new IllegalArgumentException
                                                (strings[11]);

         if (debug != null) {
            debug.exception (16384L, className, strings[12], e);
            debug.exit (16384L, className, strings[12]);
         }
         throw e;
      }

      // This should only be accessed by the one thread at a time         
      synchronized (entries) {
         char[] passwordClone = ((password==null) ? strings[13].toCharArray() :
                                                    password.clone());

         MessageDigest digest = createIntegrityDigest (passwordClone);
         DigestOutputStream dos = new DigestOutputStream(stream, digest);
         ObjectOutputStream dataOut = new ObjectOutputStream(dos);

         // first write the header, the magic number
         // and the format version.

         dataOut.writeObject (header);
         dataOut.writeInt (MAGIC);
         dataOut.writeInt (FORMAT_V1);

         dataOut.writeInt(previousEntries.size());
         dataOut.writeInt (entries.size());

         Enumeration aliases = previousEntries.keys();
         while (aliases.hasMoreElements()) {
            Object entry = previousEntries.get(aliases.nextElement());
            dataOut.writeObject(entry);
         }

         aliases = entries.keys();
         while (aliases.hasMoreElements()) {
            Object entry = entries.get(aliases.nextElement());
            dataOut.writeObject(entry);
         }

         dataOut.write(digest.digest());
         dataOut.flush();
      } //synchronized

      if (debug != null)
         debug.exit (16384L, className, strings[12]);
   }

   /**
    * Loads this KeyStore from the given input stream.
    *
    * @param stream the input stream from which the keystore data is read.
    * @param password the password for checking the integrity of the
    *        keystore data. If null, the integrity check on the keystore data
    *        is not performed.
    *
    * @exception IOException if there was an I/O problem with data
    * @exception NoSuchAlgorithmException if the appropriate data integrity
    * algorithm could not be found
    * @exception CertificateException if any of the certificates included in
    * the keystore data could not be loaded
    */
   @Override
   public void engineLoad (InputStream stream, char[] password)
                          throws IOException, 
                                 NoSuchAlgorithmException,
                                 CertificateException
   {
      if (debug != null)
         // the password is not traced
         debug.entry (16384L, className, strings[18], stream, (Object) null);

      // This should only be accessed by the one thread at a time         
      synchronized (entries) 
      {
         MessageDigest digest = null;
         DataInputStream dataIn = null;
         Hashtable cfTable = null;
         String cfType = null;
         CertificateFactory cf = null;
         byte[] bytes = null;

         if (stream == null) {
            return;
         }

         int numberOfEntries = 0;

         if (password != null) { 
            digest = createIntegrityDigest (password);
            dataIn  = new DataInputStream (new DigestInputStream(stream, digest));
         }
         else {
            dataIn = new DataInputStream (stream);
         }

         int newMagicNum = dataIn.readInt();
         int newFormat = dataIn.readInt();

         if (newMagicNum != MAGIC || (newFormat != FORMAT_V1 
                                               && newFormat != FORMAT_V2)) {
            throw new IOException(strings[19]);
         }

         if (newFormat == FORMAT_V1) {
            try {
               cf = CertificateFactory.getInstance(strings[24], strings[22]);
            } catch (NoSuchProviderException e) {
               cf = CertificateFactory.getInstance(strings[24]);
            }      
         } else { 
            cfTable = new Hashtable(3);
         }

         entries.clear();

         numberOfEntries = dataIn.readInt();

         for (int i=0; i<numberOfEntries; i++)
         {
            // Read in the RACF entry object
            int entryType = dataIn.readInt();

            if (entryType == 1) {
               PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();

               String aliasUTF = dataIn.readUTF();
               entry.alias = new String(aliasUTF);
               String ownerUTF = dataIn.readUTF();
               entry.certOwner = new String(ownerUTF);
            
               entry.date = new Date(dataIn.readLong());

               try {
                   entry.protectedKey = new byte[dataIn.readInt()];
               }
               catch (OutOfMemoryError e) {
                  throw new IOException(strings[20]);
               }
               dataIn.readFully(entry.protectedKey);

               // read the certificates
               int size;
               try {
                  size = dataIn.readInt();
                  entry.chain = new Certificate[size];
               }
               catch (OutOfMemoryError e) {
                  throw new IOException(strings[21]);
               }

               for (int j=0; j<entry.chain.length; j++) {
                  if (newFormat == FORMAT_V2) { 
                     cfType = dataIn.readUTF();
                     if (cfTable.containsKey(cfType)) {
                         cf = (CertificateFactory)cfTable.get(cfType);
                     } else {
                         try {
                            cf = CertificateFactory.getInstance(cfType, strings[22]);
                         } catch (NoSuchProviderException e) {
                            cf = CertificateFactory.getInstance(cfType);
                         }
                         cfTable.put(cfType, cf);
                     }
                  }

                  try {
                     bytes = new byte[dataIn.readInt()];
                  }
                  catch (OutOfMemoryError e) {
                     throw new IOException(strings[23]);
                  }
                  dataIn.readFully(bytes);
                  ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                  entry.chain[j] = cf.generateCertificate(bais);
                  bais.close();
               }

               entries.put (aliasUTF, entry);
            }
            else if (entryType == 2) {
               String aliasUTF;

               TrustedCertEntryRACF entry = new TrustedCertEntryRACF();
               aliasUTF = dataIn.readUTF();
               entry.alias = new String(aliasUTF);
            
               String ownerUTF = dataIn.readUTF();
               entry.certOwner = new String(ownerUTF);

               entry.date = new Date(dataIn.readLong());

               // read the certificate
               if (newFormat == FORMAT_V2) { 
                   cfType = dataIn.readUTF();
                   if (cfTable.containsKey(cfType)) {
                      cf = (CertificateFactory)cfTable.get(cfType);
                   } else {
                      try {
                         cf = CertificateFactory.getInstance(cfType, strings[22]);
                      } catch (NoSuchProviderException e) {
                         cf = CertificateFactory.getInstance(cfType);
                      }
                      cfTable.put(cfType, cf);
                   }
               }

               try {
                  bytes = new byte[dataIn.readInt()];
               }
               catch (OutOfMemoryError e) {
                  throw new IOException(strings[23]);
               }
               
               dataIn.readFully(bytes);
               ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
               entry.cert = cf.generateCertificate(bais);
               bais.close();
               
               entries.put (aliasUTF, entry);
            }
            else {
               throw new IOException(strings[25]);
            }
         }

         if (password != null) {
            // if a password was specified, check the keystore
            // integrity

            byte[] computed = digest.digest();
            byte[] actual = new byte[computed.length];
            dataIn.readFully(actual);
            for (int j = 0; j < computed.length; j++) {
               if (computed[j] != actual[j]) {
                  throw new IOException (strings[17]);
               }
            }
         }
      } //synchronized

      if (debug != null)
         debug.exit (16384L, className, strings[18]);
   }

   private MessageDigest createIntegrityDigest (char[] password)
                    throws NoSuchAlgorithmException, UnsupportedEncodingException
   {
      if (debug != null)
         // the password is not traced
         debug.entry (16384L, className, strings[27], (Object) null);

      MessageDigest digest = null;
      try {
          digest = MessageDigest.getInstance(strings[29], strings[22]);
      } catch (NoSuchProviderException e) {
          digest = MessageDigest.getInstance(strings[29]);
      }
      // Each password char is hashed as two big-endian bytes.
      byte[] passwdBytes = new byte[password.length * 2];
      for (int i=0, j=0; i<password.length; i++) {
         passwdBytes[j++] = (byte)(password[i] >> 8);
         passwdBytes[j++] = (byte)password[i];
      }
      digest.update(passwdBytes);
      for (int i=0; i<passwdBytes.length; i++) {
         passwdBytes[i] = 0;
      }
      digest.update(strings[28].getBytes(strings[26]));

      if (debug != null) {
         debug.exit (16384L, className, strings[27], digest);
      }

      return digest;
   }

   /**
    * Looks up an entry by alias, falling back to a case-insensitive match.
    */
   private Object findEntry (String alias) {
      if (debug != null)
         debug.entry (16384L, className, strings[41], alias);

      Object entry = entries.get(alias);
      if (entry == null) {
         Enumeration aliases = entries.keys();
         while (aliases.hasMoreElements()) {
            String tmpAlias = (String)aliases.nextElement();
            if (debug != null)
               debug.text (16384L, className, strings[42], tmpAlias);
            if (alias.compareToIgnoreCase(tmpAlias) == 0) {
               entry = entries.get(tmpAlias);
               if (debug != null)
                  debug.exit (16384L, className, strings[40], entry);
               return entry;
            }
         }
         if (debug != null)
            debug.exit (16384L, className, strings[43], null);
         return null;
      }
      else {
         if (debug != null)
            debug.exit (16384L, className, strings[44], entry);
         return entry;
      }
   }

   private static char[] toChars (String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 0x61;
      }
      return chars;
   }

   private static String decode (char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 55;
               break;
            case 1:
               mask = 79;
               break;
            case 2:
               mask = 43;
               break;
            case 3:
               mask = 92;
               break;
            default:
               mask = 97;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }
}
