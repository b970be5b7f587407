// Stand-in for sbt 0.13's auto plugins, the build State, Project.extract, and the server add-on's event service.
package sbt

import sbt.serialization.{ Pickler, toJsonString }

sealed trait PluginTrigger
case object AllRequirements extends PluginTrigger
case object NoTrigger extends PluginTrigger

abstract class Plugins {
  def autoPlugins: Seq[AutoPlugin]
  def &&(o: Plugins): Plugins = { val all = autoPlugins ++ o.autoPlugins; new Plugins { def autoPlugins = all } }
}

abstract class AutoPlugin extends Plugins {
  def autoPlugins: Seq[AutoPlugin] = Seq(this)
  def allRequirements: PluginTrigger = AllRequirements
  def noTrigger: PluginTrigger = NoTrigger
  def trigger: PluginTrigger = noTrigger
  def requires: Plugins = new Plugins { def autoPlugins = Nil }
  def globalSettings: Seq[Setting[_]] = Nil
  def projectSettings: Seq[Setting[_]] = Nil
}

/**
 * Holds only attributes and a log, whereas sbt's State also carries the remaining commands, the
 * command history and the defined commands.
 */
final case class State(attributes: Map[AttributeKey[_], Any], log: Logger) {
  def get[T](k: AttributeKey[T]): Option[T] = attributes.get(k).map(_.asInstanceOf[T])
  def put[T](k: AttributeKey[T], v: T): State = copy(attributes = attributes + (k -> v))
}

object Project {
  val structureKey = AttributeKey[Structure]("structure")
  def extract(s: State): Extracted = new Extracted(s.get(structureKey) getOrElse sys.error("No build loaded"))
}
final class Extracted(val structure: Structure) {
  def currentRef: ProjectRef = structure.root
  def get[T](k: SettingKey[T]): T = structure.get(k)
}

/** Sends events to build clients; the host's one prints each as one JSON line. */
abstract class SendEventService {
  def sendEvent[T: Pickler](event: T): Unit
}
object SendEventService {
  val key = AttributeKey[SendEventService]("sendEventService")
  def getDetached(s: State): Option[SendEventService] = s get key
  def printing(out: java.io.PrintStream): SendEventService = new SendEventService {
    def sendEvent[T: Pickler](event: T): Unit = out.println(toJsonString(event).replaceAll("\\s*\n\\s*", " "))
  }
}

package plugins {
  object IvyPlugin extends AutoPlugin
  object JvmPlugin extends AutoPlugin { override def requires = IvyPlugin }
  object SerializersPlugin extends AutoPlugin {
    /** Setting keys whose values `show` prints as JSON, by label. */
    val serializers = SettingKey[Map[String, Any => String]]("settingSerializers", "")
    def registerSettingSerialization[T](key: SettingKey[T])(implicit p: Pickler[T]): Setting[_] =
      serializers := serializers.?.value.getOrElse(Map.empty) + (key.key.label -> ((v: Any) => toJsonString(v.asInstanceOf[T])))
  }
}
