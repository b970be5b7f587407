/*
 * Each test loads a fresh temporary build through the stub host, adding build or plugin-build
 * settings. It then checks the plugin's results by reading settings with get or by searching the
 * captured log and event output. A failed load comes back as an exception, which failure turns
 * into its message. The index read from the plugin's own resource gives the expected versions,
 * end-of-life date and universes.
 */
package com.typesafe.rp.sbtplugin

import java.util.Date
import org.junit.Assert._
import org.junit.Test
import sbt._, Keys._
import sbt.serialization._
import com.typesafe.rp.protocol.{ RPDependencyWarningLite, SubscriptionIdEvent }
import TypesafeReactivePlatformIvyPlugin.autoImport._

/** One test a job of the plugin, each loading a build through the host as a user's build is loaded. */
class JobsTest {
  /**
   * Returns the message of the exception f throws. If f returns, fail throws an AssertionError;
   * that is not an Exception, so it escapes the catch and fails the test.
   */
  def failure(f: => Any): String = try { f; fail("loading did not fail"); "" } catch { case e: Exception => e.getMessage }
  val index = LoadManifest(LoadManifest.manifestUrl)
  val remote = "com.typesafe.akka" % "akka-remote_2.11" % "2.3.9"

  @Test def platformIndex(): Unit = {
    val b = new Builds().load()
    assertEquals(("15v01p05", "15v01"), (b.get(rpFullVersion), b.get(rpMajorVersion)))
    assertEquals(index.info.endOfLife, b.get(rpEol))
    // An index that can't be read: with rp.debug set, the build still loads with a debug platform
    // (rp-debug, Scala 2.11.1). Without rp.debug, loading fails with a message that names the
    // file.
    val unreadable = Seq(rpManifestLocation in Global := url("file:///missing.rp.idx"))
    val debug = new Builds().load(unreadable)
    assertEquals(("rp-debug", "2.11.1"), (debug.get(rpFullVersion), debug.get(scalaVersion)))
    assertTrue(failure(new Builds().load(unreadable, debug = false)).contains("missing.rp.idx"))
  }

  @Test def sbtVersionCheck(): Unit = {
    // 0.13.5 is below the 0.13.7 minimum and must fail, while versions that don't parse as
    // numbers, like nightly, still load.
    assertTrue(failure(new Builds(sbtVersion = Some("0.13.5")).load()).contains("requires sbt 0.13.7 or above: 0.13.5"))
    for (v <- Seq("0.13.7", "1.0.0", "nightly")) new Builds(sbtVersion = Some(v)).load()
  }

  @Test def subscriptionId(): Unit = {
    assertEquals(Some("abc-123"), new Builds().load().get(rpSubscriptionId))
    // Builds writes typesafe.properties straight into the directory named project. With sbtPlugin
    // set, the plugin is expected to find it there.
    assertEquals(Some("abc-123"), new Builds(dirName = "project").load(Seq(sbtPlugin := true)).get(rpSubscriptionId))
    val missing = new Builds(properties = None)
    assertTrue(failure(missing.load()).contains("project/typesafe.properties must exist with typesafe.subscription="))
    assertTrue(missing.out.contains("\"fileExists\":false"))
    val noKey = new Builds(properties = Some("other=1"))
    assertTrue(failure(noKey.load()).contains("typesafe.subscription key was not found"))
    assertTrue(noKey.out.contains("\"fileExists\":true"))
  }

  /**
   * Sets the end-of-life date the given number of days from now. For example, 60.5 days adds 60.5
   * × 86400000 = 5227200000 ms, which the plugin reports as 60 days remaining, while 61.5 days
   * gives no notice at all.
   */
  def eolIn(days: Double) =
    Seq(rpManifest in Global := index.copy(info = index.info.copy(endOfLife = new Date(System.currentTimeMillis + (days * 86400000).toLong))))

  @Test def endOfLife(): Unit = {
    assertTrue(new Builds().load(eolIn(-0.5)).out.contains("[warn] == Typesafe Reactive Platform: version 15v01 is end of life, please upgrade!"))
    val soon = new Builds().load(eolIn(60.5))
    assertEquals(60L, soon.get(rpEolDaysRemaining))
    assertTrue(soon.out.contains("version 15v01 will be end of life in 60 days"))
    assertFalse(new Builds().load(eolIn(61.5)).out.contains("end of life"))
  }

  @Test def warningLevels(): Unit = {
    // Setting logLevel for rpManifest in ThisBuild is expected to change only the endOfLife level
    // of rpWarningConfig. No end-of-life line is printed although the date is a day past.
    val b = new Builds().load(eolIn(-1) :+ (logLevel in (ThisBuild, rpManifest) := Level.Error))
    assertEquals(RPWarningConfig.Default.copy(endOfLife = Level.Error), b.get(rpWarningConfig))
    assertFalse(b.out.contains("end of life"))
  }

  @Test def scalaVersionOverride(): Unit = {
    val default = new Builds().load()
    assertEquals(("2.11.6", Some(IvyScala("2.11.6", "2.11"))), (default.get(scalaVersion), default.get(ivyScala)))
    val old = scalaVersion := "2.10.4"
    // A user-set 2.10.4 is still overridden, with a warning. overrideRpScalaVersion := true keeps
    // the override but drops the warning, and false keeps the user's version.
    val warned = new Builds().load(Seq(old))
    assertEquals(Some(IvyScala("2.11.6", "2.11")), warned.get(ivyScala))
    assertTrue(warned.out.contains("[warn] ==  Scala version is being overridden to the Reactive Platform version."))
    val silent = new Builds().load(Seq(old, overrideRpScalaVersion := true))
    assertEquals(Some(IvyScala("2.11.6", "2.11")), silent.get(ivyScala))
    assertFalse(silent.out.contains("Scala version is being overridden"))
    assertEquals(Some(IvyScala("2.10.4", "2.10")), new Builds().load(Seq(old, overrideRpScalaVersion := false)).get(ivyScala))
  }

  /**
   * The host's default moduleSettings is InlineConfigurationWithExcludes, and a build may set a
   * plain InlineConfiguration; any other kind throws a MatchError here.
   */
  def overrides(b: Builds): Set[ModuleID] = b.get(ivyModule).moduleSettings match {
    case c: InlineConfigurationWithExcludes => c.overrides
    case c: InlineConfiguration => c.overrides
  }

  @Test def dependencyOverrides(): Unit = {
    val platform = new Builds().load().get(rpOverrides)
    // A user override of akka-remote replaces the platform's entry of that name, and the other
    // platform overrides remain.
    val b = new Builds().load(Seq(Keys.dependencyOverrides := Set(remote)))
    assertEquals(platform.filterNot(_.name == remote.name) + remote, overrides(b))
    val kept = new Builds().load(Seq(overrideRpScalaVersion := false))
    assertEquals(platform.filterNot(_.organization == "org.scala-lang"), overrides(kept))
    val own = ModuleID("org.example", "own", "1.0")
    assertEquals(platform + own, overrides(new Builds().load(Seq(moduleSettings := InlineConfiguration(Nil, Set(own))))))
    // Module settings of neither inline kind are expected to pass through as the very same object,
    // with a warning.
    val pom = new ModuleSettings {}
    val external = new Builds().load(Seq(moduleSettings := pom))
    assertSame(pom, external.get(ivyModule).moduleSettings)
    assertTrue(external.out.contains("[warn] == External Ivy or POM configurations are currently not supported by"))
  }

  @Test def overrideWarnings(): Unit = {
    val b = new Builds().load(Seq(Keys.dependencyOverrides := Set(remote, "org.example" % "own" % "1.0")))
    val rp = remote.copy(revision = "2.3.11")
    assertEquals(Seq(RPDependencyWarning(remote, rp)), b.get(rpOverrideWarnings))
    assertTrue(b.out.contains(
      "[warn] == Reactive Platform library com.typesafe.akka;akka-remote_2.11 is overridden.\n[warn] ==   Supported: 2.3.11\n[warn] ==   Found:     2.3.9"))
    // show prints the value as one JSON info line because a serializer is registered for the key.
    // That line is parsed back and compared with the setting.
    Main.command(b.state, "show rpOverrideWarningsLite")
    val json = b.out.split("\n").find(_ startsWith "[info] [{").get.stripPrefix("[info] ")
    assertEquals(b.get(rpOverrideWarningsLite), fromJsonString[Vector[RPDependencyWarningLite]](json).get)
  }

  @Test def platformLibraries(): Unit = {
    val lib = SettingKey[ModuleID]("lib", "")
    val reflect = SettingKey[ModuleID]("reflect", "")
    val b = new Builds().load(Seq(lib := TypesafeLibrary.akkaActor.value, reflect := typesafeLibrary("org.scala-lang", "scala-reflect").value))
    assertEquals(("com.typesafe.akka" % "akka-actor_2.11" % "2.3.11", "org.scala-lang" % "scala-reflect" % "2.11.6"), (b.get(lib), b.get(reflect)))
    assertTrue(failure(new Builds().load(Seq(lib := typesafeLibrary("org.example", "nope").value)))
      .contains("org.example;nope is not a member of the typesafe reactive platform."))
  }

  @Test def universe(): Unit = {
    assertEquals(index.production, new Builds().load().get(rpUniverse))
    val plugin = new Builds().load(Seq(sbtPlugin := true))
    assertEquals((index.sbt, "2.10.4"), (plugin.get(rpUniverse), plugin.get(scalaVersion)))
  }

  @Test def pluginClasspathAndResolvers(): Unit = {
    val b = new Builds().load(Seq(resolvers += "mine" at "https://m.example/"),
      Seq(resolvers += "other" at "https://o.example/", resolvers += "typesafe-rp-mvn" at "https://r.example/"))
    val names = b.get(rpPluginClasspath).map(_.data.getName)
    assertTrue(names.contains("serialization_2.11-0.1.2.jar") && !names.exists(_ startsWith "junit"))
    assertTrue(b.get(pluginData).dependencyClasspath.endsWith(b.get(rpPluginClasspath)))
    // The plugin build's typesafe-rp-mvn resolver is put first in the build's resolvers, while its
    // other resolver is not copied.
    assertEquals(Seq("typesafe-rp-mvn", "mine"), b.get(resolvers).map(_.name))
  }

  @Test def events(): Unit = {
    val line = new Builds().load().out.split("\n").find(_ contains "SubscriptionIdEvent").get
    assertEquals(SubscriptionIdEvent(fileExists = true, subscriptionId = Some("abc-123")), fromJsonString[SubscriptionIdEvent](line).get)
  }
}
