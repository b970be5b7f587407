package com.typesafe.rp.classloader

object ClassLoaderUtils {
  import scala.language.experimental.macros
  import scala.reflect.macros.Context
  /** Runs f with cl as the thread's context class loader, then restores the previous one. */
  def withContextLoader[A](cl: ClassLoader)(f: A): A = macro withContextLoaderImpl[A]
  def withContextLoaderImpl[A](c: Context)(cl: c.Expr[ClassLoader])(f: c.Expr[A]): c.Expr[A] = {
    import c.universe._
    // f's code is spliced inside, so it runs with cl set.
    reify {
      locally {
        val old = Thread.currentThread.getContextClassLoader
        Thread.currentThread.setContextClassLoader(cl.splice)
        // Restores the previous loader even when f throws.
        try f.splice finally Thread.currentThread.setContextClassLoader(old)
      }
    }
  }
}
