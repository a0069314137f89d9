/*
 * Base type for the metadata nodes: a shared version label and an abstract method that renders a
 * node as XML text.
 */
package ims;

abstract class Any
implements Cloneable {

  static String version = "IMS XML Alpha 1.0";

  public static final String getVersion() {
    return version;
  }

  public abstract String imsWrite2XMLString();
}
