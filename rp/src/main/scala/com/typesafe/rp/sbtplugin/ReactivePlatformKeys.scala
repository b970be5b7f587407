/*
 * Defines the sbt setting and attribute keys of the Reactive Platform plugin, a per-category
 * log-level configuration for its warnings, and a helper that compares a configured level with a
 * listening level. The keys are declared in a trait, which can be mixed in, and its companion
 * object allows importing them directly. RPWarningConfig values are plain data, and LogUtil relies
 * only on the ordering of sbt's Level enumeration.
 */
package com.typesafe.rp.sbtplugin

import com.typesafe.rp.manifest.{ RPIndex, RPUniverse }
import com.typesafe.rp.protocol.{ RPDependencyWarningLite }
import java.io.File
import java.net.URL
import java.util.Date
import sbt._

/**
 * Each field gives the log level used for one category of warning, as a value of sbt's Level
 * enumeration.
 */
case class RPWarningConfig(
  endOfLife: Level.Value,
  invalidSubscription: Level.Value,
  newPatch: Level.Value,
  newMajorVersion: Level.Value,
  overridenScalaVersion: Level.Value,
  overridenDependency: Level.Value
)

object RPWarningConfig {
  /**
   * Every category is set to Info, so through outLevel with a listening level of Warn each of
   * these would come out as Debug.
   */
  val Default = {
    RPWarningConfig(
      endOfLife = Level.Info,
      invalidSubscription = Level.Info,
      newPatch = Level.Info,
      newMajorVersion = Level.Info,
      overridenScalaVersion = Level.Info,
      overridenDependency = Level.Info
    )
  }

  /**
   * Every category is set to Error, the highest sbt Level, so outLevel returns these unchanged for
   * any listening level.
   */
  val None = {
    RPWarningConfig(
      endOfLife = Level.Error,
      invalidSubscription = Level.Error,
      newPatch = Level.Error,
      newMajorVersion = Level.Error,
      overridenScalaVersion = Level.Error,
      overridenDependency = Level.Error
    )
  }
}

trait ReactivePlatformKeys {
  lazy val rpFullVersion = SettingKey[String]("rpFullVersion", "The full version of the RP being built.")
  lazy val rpMajorVersion = SettingKey[String]("rpMajorVersion", "The major version of the RP being built.")
  lazy val rpEol = SettingKey[Date]("rpEol", "The end of life date of this reactive platform.")
  lazy val rpTypesafeProperties = SettingKey[Option[File]]("rpTypesafeProperties", "typesafe.properties file.")
  lazy val rpSubscriptionId = SettingKey[Option[String]]("rpSubscriptionId", "Typesafe Reactive Platform subscription id.")
  /**
   * This is an AttributeKey, not a setting, so it is read and written through attribute maps such
   * as sbt State attributes rather than the settings graph.
   */
  lazy val rpUpdateWarningIssued = AttributeKey[Boolean]("rp-warning-issued")
  lazy val rpSbtVersionCheck = SettingKey[String]("rpSbtVersionCheck", "Check sbt version.")
  lazy val rpManifest = SettingKey[RPIndex]("rpManifest", "The manifest of which artifacts are supported by the platform.")
  lazy val rpManifestLocation = SettingKey[URL]("rpManifestLocation", "The location of the manifest of which artifacts are supported by the platform.")
  lazy val rpOverrides = SettingKey[Set[ModuleID]]("rpOverrides", "Overrides defined by the typesafe reactive platform version.")
  lazy val rpUniverse = SettingKey[RPUniverse]("rpUniverse", "The current cross building properties for the active project.")
  lazy val rpWarningConfig = SettingKey[RPWarningConfig]("rpWarningConfig", "The warning configuration for this build.")
  lazy val rpEolDaysRemaining = SettingKey[Long]("rpEolDaysRemaining", "The number of days remaining before the current RP is end of lifed.")
  lazy val rpEolAndSubscriptionWarningsIssued = AttributeKey[Boolean]("rpEolAndSubscriptionWarningsIssued")
  lazy val rpOverrideWarnings = SettingKey[Seq[RPDependencyWarning]]("rpOverrideWarnings", "A list of warnings about user-overridden RP versions.")
  lazy val rpOverrideWarningsLite = SettingKey[Vector[RPDependencyWarningLite]]("rpOverrideWarningsLite", "A serializable list of warnings about user-overridden RP versions.")

  lazy val isSbtBuild = SettingKey[Boolean]("isSbtBuild", "True if the project is THE sbt build project.")
  lazy val rpPluginModules = SettingKey[Seq[ModuleID]]("rpPluginModules", "The module for this RP plugin, if we can find it.")
  lazy val rpPluginClasspath = SettingKey[Seq[Attributed[File]]]("rpPluginClasspath", "The cp for this RP plugin, if we can find it.")
  lazy val rpResolvers = SettingKey[Seq[Resolver]]("rpResolvers", "Resolvers used to resolve the RP files.")
  lazy val overrideRpScalaVersion = SettingKey[RPOverrideScalaVersion]("overrideRpScalaVersion", "Configure how to handle the RP overriding the user specfied scala version")
}
/**
 * The companion object exposes the same lazy keys, so code can import them without mixing in the
 * trait.
 */
object ReactivePlatformKeys extends ReactivePlatformKeys

private[sbtplugin] object LogUtil {
  // Levels below the listening level are demoted to Debug.
  def outLevel(outLevel0: Level.Value, listenLevel: Level.Value): Level.Value =
    // Enumeration values compare by id, so outLevel(Info, Warn) gives Debug, while outLevel(Warn,
    // Warn) keeps Warn because equal levels are not below.
    if (outLevel0 < listenLevel) Level.Debug else outLevel0
}
