/*
 * Three choices for how the platform Scala version replaces a project's own Scala version.
 */
package com.typesafe.rp.sbtplugin

import scala.language.implicitConversions

case object WarnOverrideScalaVersion extends RPOverrideScalaVersion
case object SilentOverrideScalaVersion extends RPOverrideScalaVersion
case object DontOverrideScalaVersion extends RPOverrideScalaVersion

sealed trait RPOverrideScalaVersion
object RPOverrideScalaVersion {
  /**
   * Lets build files assign a Boolean: true overrides silently, false keeps the project's version.
   * The warning mode is only reachable by naming its object.
   */
  implicit def booleanConversion(in: Boolean): RPOverrideScalaVersion =
    if (in) SilentOverrideScalaVersion else DontOverrideScalaVersion
}
