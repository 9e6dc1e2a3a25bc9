package se.brarafen.utils;

/**
 * Wraps an object so that a set of traversed objects compares by identity, never by the object's
 * own equals or hashCode.
 */
class EncapsulatedObject
{
  private final Object object;

  public EncapsulatedObject(Object object)
  {
    this.object = object;
  }

  public Object getObject()
  {
    return object;
  }

  @Override
  public int hashCode()
  {
    // The identity hash matches the == test in equals, so two distinct but equal objects stay
    // separate entries.
    return System.identityHashCode(object);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof EncapsulatedObject && ((EncapsulatedObject)obj).object == object;
  }
}
