package com.typesafe.rp.sbtplugin

import sbt._
import sbt.Keys._
import com.typesafe.rp.sbtplugin.ReactivePlatformKeys._
import com.typesafe.rp.sbtplugin.ReactivePlatformKeys.{ rpUniverse => rpUniverseSetting }

/**
 * Selects the Reactive Platform universe for JVM projects: the sbt universe for sbt plugins,
 * the production universe otherwise.
 */

object TypesafeReactivePlatformJvmPlugin extends AutoPlugin {
  override def trigger = allRequirements
  override def requires = plugins.JvmPlugin && TypesafeReactivePlatformIvyPlugin

  override def projectSettings: Seq[Setting[_]] = Seq(
    // Map the rp universe setting to the platform manifest's value.
    rpUniverseSetting := {
      // Overrides the production universe set by the Ivy plugin. Because that plugin is required,
      // its settings are applied first, so this one replaces them.
      if (sbtPlugin.value) rpManifest.value.sbt
      else rpManifest.value.production
    })
}
