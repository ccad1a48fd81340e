/*
 * Looks up named elliptic curves through the JDK's "EC" AlgorithmParameters and bundles the name,
 * object identifier and parameters that the lookup returns. Every query calls forName afresh, and
 * nothing is cached. An unknown name yields null, except in paramsFromOID, which throws instead.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * A named elliptic curve: its name, object identifier and parameters, as the JDK's "EC" algorithm parameters
 * know them (by standard name, alias or object identifier string).
 */
final class ECNamedCurve
{
  /**
   * Kept exactly as passed to forName, so an alias or OID string stays as given.
   */
  private final String name;
  private final ObjectIdentifier oid;
  private final ECParameterSpec params;

  private ECNamedCurve(String name, ObjectIdentifier oid, ECParameterSpec params)
  {
    this.name = name;
    this.oid = oid;
    this.params = params;
  }

  String getName()
  {
    return name;
  }

  /** Returns the curve of this name or object identifier string, or null if the JDK knows none. */
  static ECNamedCurve forName(String name)
  {
    try
    {
      AlgorithmParameters algParams = AlgorithmParameters.getInstance("EC");
      algParams.init(new ECGenParameterSpec(name));
      // The name the JDK reports back for the curve is parsed as an object identifier; if it does
      // not parse, the IOException leads to null.
      String oid = algParams.getParameterSpec(ECGenParameterSpec.class).getName();
      return new ECNamedCurve(name, new ObjectIdentifier(oid), algParams.getParameterSpec(ECParameterSpec.class));
    }
    catch (GeneralSecurityException | IOException e)
    {
      return null;
    }
  }

  /** Returns the parameters of the named curve, or null if the name is unknown. */
  static ECParameterSpec getECParameterSpec(String name)
  {
    ECNamedCurve curve = forName(name);
    return curve == null ? null : curve.params;
  }

  /** Returns the object identifier of the named curve, or null if the name is unknown. */
  static ObjectIdentifier getOIDFromName(String name)
  {
    ECNamedCurve curve = forName(name);
    return curve == null ? null : curve.oid;
  }

  static ECParameterSpec paramsFromOID(ObjectIdentifier oid) throws InvalidParameterSpecException
  {
    // Object identifiers are looked up by their string form, which forName accepts in place of a
    // name.
    ECParameterSpec params = getECParameterSpec(oid.toString());
    if (params == null)
      throw new InvalidParameterSpecException("Unknown named curve: " + oid);
    return params;
  }
}
