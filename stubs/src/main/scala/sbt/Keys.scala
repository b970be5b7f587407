// Stand-in for the sbt 0.13 keys that the plugin and a build file use; in this host each one is a setting.
package sbt

import java.io.File

object Keys {
  private def key[T](label: String) = SettingKey[T](label, "")
  val sbtVersion = key[String]("sbtVersion")
  val sLog = key[Logger]("sLog")
  val baseDirectory = key[File]("baseDirectory")
  val onLoad = key[State => State]("onLoad")
  val logLevel = key[Level.Value]("logLevel")
  val scalaVersion = key[String]("scalaVersion")
  val scalaBinaryVersion = key[String]("scalaBinaryVersion")
  val libraryDependencies = key[Seq[ModuleID]]("libraryDependencies")
  val dependencyOverrides = key[Set[ModuleID]]("dependencyOverrides")
  val ivyScala = key[Option[IvyScala]]("ivyScala")
  val ivySbt = key[IvySbt]("ivySbt")
  val ivyModule = key[IvySbt.Module]("ivyModule")
  val moduleSettings = key[ModuleSettings]("moduleSettings")
  val loadedBuild = key[LoadedBuild]("loadedBuild")
  val pluginData = key[PluginData]("pluginData")
  val resolvers = key[Seq[Resolver]]("resolvers")
  val sbtPlugin = key[Boolean]("sbtPlugin")
  val moduleID = key[ModuleID]("moduleID")
}
