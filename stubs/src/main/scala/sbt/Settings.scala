// Stand-in for sbt 0.13's settings engine, written from the plugin's calls: keys, scopes, settings and their
// evaluation. `.value` is a plain dynamic lookup in the scope of the setting being evaluated, with no macros.
package sbt

import scala.collection.mutable
import scala.util.DynamicVariable

final case class AttributeKey[T](label: String)

sealed trait Reference
case object Global extends Reference
case object ThisBuild extends Reference
case object ThisProject extends Reference
case object LocalRootProject extends Reference
final case class ProjectRef(build: java.net.URI, project: String) extends Reference

/** A resolved place for a value: Global, ThisBuild or a project, and an optional key axis. */
final case class Scope(ref: Reference, task: Option[AttributeKey[_]])

final case class SettingKey[T](key: AttributeKey[T], ref: Option[Reference] = None, task: Option[AttributeKey[_]] = None)
  extends Def.Initialize[T] {
  def in(r: Reference): SettingKey[T] = copy(ref = Some(r))
  def in(r: Reference, k: SettingKey[_]): SettingKey[T] = copy(ref = Some(r), task = Some(k.key))
  def :=(v: => T): Setting[T] = Setting(this, Def.setting(v))
  def +=[U](v: => U)(implicit ev: T <:< Seq[U]): Setting[T] = this := (ev(value) :+ v).asInstanceOf[T]
  def ? : Def.Initialize[Option[T]] = Def.setting(Def.context.lookup(this))
  private[sbt] def eval(c: Def.Context): T = c.lookup(this) getOrElse sys.error(s"Reference to undefined setting: ${key.label}")
}
object SettingKey {
  def apply[T](label: String, description: String): SettingKey[T] = SettingKey[T](AttributeKey[T](label))
}

final case class Setting[T](key: SettingKey[T], init: Def.Initialize[T])

object Def {
  trait Initialize[T] {
    private[sbt] def eval(c: Context): T
    def value: T = eval(context)
  }
  private val current = new DynamicVariable[Context](null)
  private[sbt] def context: Context = Option(current.value) getOrElse sys.error(".value is only read inside a setting")

  def setting[T](body: => T): Initialize[T] = new Initialize[T] {
    private[sbt] def eval(c: Context): T = current.withValue(c)(body)
  }

  /** Evaluation of one definition: its scope, and which definition it is, so that reading its own key gives the earlier one. */
  final class Context(val structure: Structure, val scope: Scope, self: Option[(AttributeKey[_], Scope, Int)]) {
    def project: ProjectRef = scope.ref match { case p: ProjectRef => p; case _ => structure.root }
    def resolve(r: Reference): Reference = r match {
      case ThisProject => project
      case LocalRootProject => structure.root
      case other => other
    }
    def lookup[T](k: SettingKey[T]): Option[T] = {
      val ref = k.ref.fold(scope.ref)(resolve)
      val chain = ref match { case p: ProjectRef => Seq(p, ThisBuild, Global); case ThisBuild => Seq(ThisBuild, Global); case r => Seq(r) }
      val scopes = for (r <- chain; t <- Seq(k.task, None).distinct) yield Scope(r, t)
      scopes.toStream.flatMap { s =>
        val n = self match { case Some((key, `s`, i)) if key == k.key => i; case _ => structure.count(k.key, s) }
        if (n > 0) Some(structure.value(k.key, s, n).asInstanceOf[T]) else None
      }.headOption
    }
  }
}

/** The settings of a loaded build, each with its resolved scope, in order; the last definition of a key in a scope wins. */
final class Structure(val root: ProjectRef, settings: Seq[(Scope, Setting[_])]) {
  val projects: Seq[ProjectRef] = Seq(root)
  private val defs = settings.groupBy { case (s, d) => (d.key.key: AttributeKey[_], s) }
  private val values = mutable.HashMap[(AttributeKey[_], Scope, Int), Any]()
  def count(k: AttributeKey[_], s: Scope): Int = defs.get((k, s)).fold(0)(_.size)
  def value(k: AttributeKey[_], s: Scope, n: Int): Any =
    values.getOrElseUpdate((k, s, n), defs((k, s))(n - 1)._2.init.eval(new Def.Context(this, s, Some((k, s, n - 1)))))
  /** Evaluates every setting, as sbt does at load, so that an error in any one fails loading. */
  def evaluateAll(): Unit = for (((k, s), ds) <- defs) value(k, s, ds.size)
  def find[T](k: SettingKey[T]): Option[T] = new Def.Context(this, Scope(root, None), None).lookup(k)
  def get[T](k: SettingKey[T]): T = find(k) getOrElse sys.error(s"Undefined setting: ${k.key.label}")
  def key(label: String): Option[SettingKey[_]] = defs.keys.collectFirst { case (k, _) if k.label == label => SettingKey(k) }
}

sealed trait ProjectFilter
case object inAnyProject extends ProjectFilter
final case class ScopeFilter(projects: ProjectFilter)
final class SettingKeyAll[T](k: SettingKey[T]) {
  def all(f: ScopeFilter): Def.Initialize[Seq[T]] = Def.setting(Def.context.structure.projects.map(p => (k in p).value))
}
