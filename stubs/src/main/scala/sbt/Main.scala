// Stand-in for the sbt 0.13 launcher and loader: loads a build directory with the auto plugins found on the
// class path, runs onLoad, then runs `show <key>` and `reload` commands. It resolves and compiles nothing but
// the build's setting expressions.
package sbt

import java.io.{ File, FileInputStream, PrintStream }
import java.util.Properties
import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.Try
import scala.util.control.NonFatal
import sbt.Keys._
import sbt.plugins.{ IvyPlugin, JvmPlugin, SerializersPlugin }

object Main {
  val defaultSbtVersion = "0.13.8"
  val baseKey = AttributeKey[File]("baseDirectory")

  def main(args: Array[String]): Unit = {
    val state0 = initialState(new File(args(0)).getAbsoluteFile, System.out)
    def attempt(s: State)(f: => State)(orElse: => State): State =
      try f catch { case NonFatal(e) => s.log.error(String.valueOf(e.getMessage)); orElse }
    val state = attempt(state0)(reload(state0))(sys.exit(1))
    val commands = if (args.length > 1) args.iterator.drop(1)
    else Iterator.continually(scala.io.StdIn.readLine()).takeWhile(l => l != null && l.trim != "exit")
    (state /: commands)((s, c) => attempt(s)(command(s, c))(s))
  }

  def initialState(base: File, out: PrintStream): State =
    State(Map(baseKey -> base, SendEventService.key -> SendEventService.printing(out)), new ConsoleLogger(out))

  /**
   * Only reload, show <key> and blank lines are understood. Any other line, which sbt would run as
   * one of its commands, is just logged as an error.
   */
  def command(state: State, line: String): State = line.trim.split("\\s+").toList match {
    case List("reload") => reload(state)
    case List("show", label) =>
      val structure = Project.extract(state).structure
      val key = structure.key(label) getOrElse sys.error(s"Not a key: $label")
      val json = structure.find(SerializersPlugin.serializers).flatMap(_.get(label))
      state.log.info(json.fold(String.valueOf(structure.get(key)))(_(structure.get(key))))
      state
    case List("") => state
    case _ => state.log.error(s"Not a valid command: $line"); state
  }

  /** Loads the build from its files, then runs onLoad on the given state. */
  def reload(state: State): State = {
    val base = state.get(baseKey).get
    val imports = ("sbt._" +: "sbt.Keys._" +: autoPlugins.collect {
      case p if Try(Class.forName(p.getClass.getName + "autoImport$")).isSuccess => p.getClass.getName.stripSuffix("$") + ".autoImport._"
    }).map("import " + _).mkString("\n")
    lazy val tb = scala.tools.reflect.ToolBox(scala.reflect.runtime.currentMirror).mkToolBox(options = "-classpath " + sys.props("java.class.path"))
    def compile(files: Seq[File]): Seq[Setting[_]] =
      // Each blank-line-separated block is evaluated alone as one Setting. So two settings with no
      // blank line between them, or a block that is a val or a def, fail here, whereas sbt 0.13.7
      // accepts both.
      for (f <- files.sortBy(_.getName); block <- Source.fromFile(f, "UTF-8").mkString.split("""\r?\n\s*\r?\n""") if block.trim.nonEmpty)
        yield tb.eval(tb.parse(s"$imports\n($block): sbt.Setting[_]")).asInstanceOf[Setting[_]]
    val sbtFiles = Option((base / "project").listFiles).toSeq.flatten.filter(_.getName.endsWith(".sbt"))
    load(state, compile(Seq(base / "build.sbt").filter(_.exists)), compile(sbtFiles))
  }

  /** Loads the build in the state's base directory with the given build and plugin build settings, then runs onLoad. */
  def load(state: State, build: Seq[Setting[_]], pluginBuild: Seq[Setting[_]]): State = {
    val base = state.get(baseKey).get
    val structure = Load(base, build, pluginBuild, state.log)
    structure.get(onLoad)(state.put(Project.structureKey, structure))
  }

  /** sbt's own plugins, then those named in sbt/sbt.autoplugins resources, each after the plugins it requires. */
  lazy val autoPlugins: Seq[AutoPlugin] = {
    val loader = getClass.getClassLoader
    val named = for (u <- loader.getResources("sbt/sbt.autoplugins").asScala.toList; n <- Source.fromURL(u).getLines if n.trim.nonEmpty)
      yield Class.forName(n.trim + "$", true, loader).getField("MODULE$").get(null).asInstanceOf[AutoPlugin]
    def order(done: Seq[AutoPlugin], rest: Seq[AutoPlugin]): Seq[AutoPlugin] =
      rest.partition(_.requires.autoPlugins.forall(done.contains)) match {
        case (Nil, _) => done
        case (ready, later) => order(done ++ ready, later)
      }
    order(Nil, Seq(IvyPlugin, JvmPlugin, SerializersPlugin) ++ named.filter(_.trigger == AllRequirements))
  }
}

object Load {
  private val MavenPath = """.*/repository/(.+)/([^/]+)/([^/]+)/\2-\3[^/]*\.jar""".r

  /** The jars the host was started with, each with its module read off its Maven repository path. */
  def classpath: Seq[Attributed[File]] = sys.props("java.class.path").split(File.pathSeparator).toSeq.map { p =>
    // The plugin classpath is the host JVM's whole class path, not one resolved from the plugin
    // build. A jar gets a moduleID only from a Maven repository path.
    val f = new File(p).getAbsoluteFile
    Attributed(f, f.getPath.replace('\\', '/') match {
      case MavenPath(g, a, v) => Map[AttributeKey[_], Any](moduleID.key -> ModuleID(g.replace('/', '.'), a, v))
      case _ => Map.empty[AttributeKey[_], Any]
    })
  }

  private def scoped(settings: Seq[Setting[_]], default: Reference, project: ProjectRef): Seq[(Scope, Setting[_])] =
    settings.map { s =>
      val ref = s.key.ref.getOrElse(default) match { case ThisProject | LocalRootProject => project; case r => r }
      (Scope(ref, s.key.task), s)
    }

  /** Global settings, then the root project's: defaults, plugins' in order, and the build's own last. Every one is evaluated. */
  def apply(base: File, build: Seq[Setting[_]], pluginBuild: Seq[Setting[_]], log: Logger): Structure = {
    val meta = ProjectRef((base / "project").toURI, "plugins")
    val pluginResolvers = new Structure(meta, scoped((resolvers := Nil) +: pluginBuild, meta, meta)).get(resolvers)
    val pd = PluginData(classpath, Nil, Some(pluginResolvers), None, Nil)
    val props = new Properties
    val propFile = base / "project" / "build.properties"
    if (propFile.exists) { val in = new FileInputStream(propFile); try props.load(in) finally in.close() }
    val root = ProjectRef(base.toURI, "root")
    val global = Seq(
      sbtVersion := Option(props.getProperty("sbt.version")).getOrElse(Main.defaultSbtVersion),
      sLog := log,
      onLoad := identity[State] _,
      loadedBuild := LoadedBuild(Map(base.toURI -> LoadedBuildUnit(BuildUnit(LoadedPlugins(pd)))))) ++
      Main.autoPlugins.flatMap(_.globalSettings)
    val project = Seq(
      baseDirectory := base,
      sbtPlugin := false,
      scalaVersion := "2.10.4",
      scalaBinaryVersion := scalaVersion.value.split('.').take(2).mkString("."),
      libraryDependencies := Nil,
      dependencyOverrides := Set.empty,
      ivyScala := Some(IvyScala(scalaVersion.value, scalaBinaryVersion.value)),
      moduleSettings := InlineConfigurationWithExcludes(libraryDependencies.value, dependencyOverrides.value),
      ivySbt := new IvySbt,
      ivyModule := new IvySbt.Module(ivySbt.value, moduleSettings.value),
      resolvers := Nil,
      pluginData := pd) ++ Main.autoPlugins.flatMap(_.projectSettings) ++ build
    val structure = new Structure(root, scoped(global, Global, root) ++ scoped(project, root, root))
    structure.evaluateAll()
    structure
  }
}
