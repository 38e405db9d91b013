/*
 * A singleton that calls methods on objects whose classes the agent does not link. It looks each
 * method up by name at run time and turns any failure into null.
 */
package com.cisco.mtagent.tenant;

import java.lang.reflect.Method;

/** Reflective access to the application's objects, which the agent links no class of. */
public class MTAgentTenantAPI {
  private static final MTAgentTenantAPI API_INSTANCE = new MTAgentTenantAPI();

  /** Marks the agent's own classes. */
  public @interface Generated {}

  public static MTAgentTenantAPI getAPIInstance() {
    return API_INSTANCE;
  }

  /** Calls the public no-argument method of that name on target; null on any failure. */
  public Object getMethodValueNoException(String name, Object target) {
    // A null target gives null without any reflection. Using the target's runtime class finds
    // overrides declared in subclasses.
    return target == null
        ? null
        : getMethodValueNoException(name, target.getClass(), target, new Class<?>[0], new Object[0]);
  }

  /**
   * Calls the public method of cls with that name and parameter types on target; null on any
   * failure. The method is made accessible, as the declaring class need not be public.
   */
  public Object getMethodValueNoException(
      String name, Class<?> cls, Object target, Class<?>[] types, Object[] args) {
    try {
      // getMethod sees only public methods, inherited ones included. A private method or wrong
      // parameter types end in null.
      Method method = cls.getMethod(name, types);
      // Without this, calling a public method of a non-public class through reflection throws
      // IllegalAccessException.
      method.setAccessible(true);
      return method.invoke(target, args);
    } catch (Throwable t) {
      return null;
    }
  }
}
