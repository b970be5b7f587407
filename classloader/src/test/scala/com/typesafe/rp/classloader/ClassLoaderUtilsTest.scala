/*
 * Checks that withContextLoader makes the given loader the thread's context loader while its body
 * runs and returns the body's result, then restores the earlier loader after both a normal return
 * and a throw.
 */
package com.typesafe.rp.classloader

import org.junit.Assert._
import org.junit.Test
import ClassLoaderUtils.withContextLoader

class ClassLoaderUtilsTest {
  @Test def setsTheLoaderInsideAndRestoresItAfterAlsoOnAThrow(): Unit = {
    val thread = Thread.currentThread
    val old = thread.getContextClassLoader
    val loader = new java.net.URLClassLoader(Array.empty[java.net.URL])
    assertSame(loader, withContextLoader(loader)(thread.getContextClassLoader))
    assertSame(old, thread.getContextClassLoader)
    try { withContextLoader(loader)(sys.error("boom")); fail() } catch { case e: RuntimeException => assertEquals("boom", e.getMessage) }
    assertSame(old, thread.getContextClassLoader)
  }
}
