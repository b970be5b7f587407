// Stand-in for the sbt 0.13 library types the plugin calls: modules, resolvers, Ivy settings, plugin data,
// the loaded build and the log. Only what the plugin reads is here; nothing resolves or downloads.
package sbt

import java.io.File

final case class ModuleID(organization: String, name: String, revision: String, extraAttributes: Map[String, String] = Map.empty)

trait Resolver { def name: String }
final case class MavenRepository(name: String, root: String) extends Resolver

final case class Attributed[T](data: T, metadata: Map[AttributeKey[_], Any] = Map.empty) {
  def get[V](k: AttributeKey[V]): Option[V] = metadata.get(k).map(_.asInstanceOf[V])
}

object Level extends Enumeration {
  val Debug = Value("debug")
  val Info = Value("info")
  val Warn = Value("warn")
  val Error = Value("error")
}

abstract class Logger {
  def log(level: Level.Value, message: => String): Unit
  def trace(t: => Throwable): Unit = debug(t.toString)
  def debug(message: => String): Unit = log(Level.Debug, message)
  def info(message: => String): Unit = log(Level.Info, message)
  def warn(message: => String): Unit = log(Level.Warn, message)
  def error(message: => String): Unit = log(Level.Error, message)
}

/** Prints info and above, each line of a message behind its level, as sbt's console does. */
final class ConsoleLogger(out: java.io.PrintStream) extends Logger {
  def log(level: Level.Value, message: => String): Unit =
    if (level > Level.Debug) out.synchronized(message.split("\n").foreach(l => out.println(s"[$level] $l")))
}

final case class IvyScala(scalaFullVersion: String, scalaBinaryVersion: String)

trait ModuleSettings
final case class InlineConfiguration(dependencies: Seq[ModuleID], overrides: Set[ModuleID]) extends ModuleSettings
final case class InlineConfigurationWithExcludes(dependencies: Seq[ModuleID], overrides: Set[ModuleID]) extends ModuleSettings {
  def withOverrides(overrides: Set[ModuleID]): ModuleSettings = copy(overrides = overrides)
}

final class IvySbt
object IvySbt {
  final class Module(val owner: IvySbt, val moduleSettings: ModuleSettings)
}

final case class PluginData(dependencyClasspath: Seq[Attributed[File]], definitionClasspath: Seq[Attributed[File]],
  resolvers: Option[Seq[Resolver]], report: Option[Any], scalacOptions: Seq[String])
final case class LoadedPlugins(pluginData: PluginData)
final case class BuildUnit(plugins: LoadedPlugins)
final case class LoadedBuildUnit(unit: BuildUnit)
final case class LoadedBuild(units: Map[java.net.URI, LoadedBuildUnit])
