/*
 * Unit tests of the pure rules under the plugin's jobs: how user and platform overrides combine,
 * how index entries become module IDs, how log levels are demoted, how day differences are
 * truncated, how versions parse, and that protocol types survive a JSON round trip.
 */
package com.typesafe.rp.sbtplugin

import java.util.Date
import java.util.concurrent.TimeUnit.{ DAYS, HOURS }
import org.junit.Assert._
import org.junit.Test
import sbt._
import sbt.serialization._
import com.typesafe.rp.manifest.{ Attributes, ModuleInfo, RPUniverse, RPUniverseInfo }
import com.typesafe.rp.protocol._

/** The rules the jobs rest on. */
class RulesTest {
  val akka = "com.typesafe.akka" % "akka-actor_2.11" % "2.3.11"

  @Test def overrideCalculation(): Unit = {
    val older = akka.copy(revision = "2.3.9")
    val own = "org.example" % "own" % "1.0"
    val rp = "org.scala-lang" % "scala-reflect" % "2.11.6"
    // A user override whose revision differs from the platform's gives a warning pairing both. The
    // other user and platform modules pass through as plain overrides, and the same module on both
    // sides gives one plain override.
    assertEquals(Set(RPDependencyWarning(older, akka), NonConflictedOverride(own), NonConflictedOverride(rp)),
      RPDependencyOverride.calculate(Set(older, own), Set(akka, rp)).toSet)
    assertEquals(Seq(NonConflictedOverride(akka)), RPDependencyOverride.calculate(Set(akka), Set(akka)))
  }

  def module(sv: Option[String], sbv: Option[String]) = ModuleInfo("org.example", "lib", "1.0", Attributes(sv, sbv))

  @Test def modulesFromTheIndex(): Unit = {
    import TypesafeLibrary.{ moduleFromRP, findModule }
    assertEquals("lib", moduleFromRP(module(None, None)).name)
    assertEquals("lib_2.11", moduleFromRP(module(Some("2.11"), None)).name)
    // An entry with an sbt binary version gets no Scala suffix, even though it names a Scala
    // version.
    assertEquals("lib", moduleFromRP(module(Some("2.10"), Some("0.13"))).name)
    val u = RPUniverse(RPUniverseInfo("2.11.6", "2.11", None), Seq(module(Some("2.11"), None), module(None, None)))
    assertEquals("org.example" % "lib_2.11" % "1.0", findModule(u, "org.example", "lib"))
    try { findModule(u, "org.example", "other"); fail() } catch {
      case e: RuntimeException => assertTrue(e.getMessage.startsWith("org.example;other is not a member"))
    }
  }

  @Test def levelsBelowTheListenLevelAreDemoted(): Unit = {
    // A message below the listen level (Info under Warn) is logged as Debug; at or above the
    // listen level, it keeps its own level.
    assertEquals(Level.Debug, LogUtil.outLevel(Level.Info, Level.Warn))
    assertEquals(Level.Warn, LogUtil.outLevel(Level.Warn, Level.Warn))
    assertEquals(Level.Error, LogUtil.outLevel(Level.Error, Level.Warn))
  }

  @Test def dateDifferenceIsTruncated(): Unit = {
    val now = new Date
    def later(hours: Long) = new Date(now.getTime + HOURS.toMillis(hours))
    // 36 hours is 1.5 days, truncated toward zero to 1 in either direction.
    assertEquals(1L, TypesafeReactivePlatformIvyPlugin.getBadDateDiff(now, later(36), DAYS))
    assertEquals(-1L, TypesafeReactivePlatformIvyPlugin.getBadDateDiff(now, later(-36), DAYS))
  }

  @Test def versionNumbers(): Unit = {
    assertEquals(Some((Seq(0L, 13L, 7L), Seq("RC1"), Seq("b2"))), VersionNumber.unapply("0.13.7-RC1+b2"))
    assertEquals(None, VersionNumber.unapply("nightly"))
  }

  /**
   * Writes value to JSON and reads it back with the same pickler pair; the result must equal the
   * input.
   */
  def roundTrip[T: Pickler: Unpickler](value: T): Unit = assertEquals(value, fromJsonString[T](toJsonString(value)).get)

  @Test def protocolTypesToJsonAndBack(): Unit = {
    val m = ModuleIDLite(akka.copy(extraAttributes = Map("scalaVersion" -> "2.11")))
    val warning = RPDependencyWarningLite(m, m.copy(revision = "2.3.9"))
    roundTrip(m)
    roundTrip[RPDependencyOverrideLite](warning)
    roundTrip[RPDependencyOverrideLite](NonConflictedOverrideLite(m))
    roundTrip(Vector(warning, warning))
    roundTrip(PlatformRelease("15v01p07", "15v02p01", "15v01p05", "15v01", true, true))
    roundTrip(SubscriptionIdEvent(fileExists = true, subscriptionId = None))
    roundTrip(SubscriptionLevelEvent(false))
  }
}
