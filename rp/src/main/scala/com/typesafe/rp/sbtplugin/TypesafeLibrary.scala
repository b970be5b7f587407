/*
 * Looks up library coordinates in the platform manifest held by the rpUniverse setting. Each named
 * val is an sbt setting built by apply, which reads the manifest when the setting is evaluated and
 * resolves organization and name through findModule. generateDependencyOverrides maps every
 * manifest module through moduleFromRP, the same conversion findModule uses.
 */
package com.typesafe.rp
package sbtplugin

import sbt._, Keys._
import com.typesafe.rp.manifest.{ Attributes, ModuleInfo, RPUniverse }
import ReactivePlatformKeys._

object TypesafeLibrary {
  lazy val playOrganization = "com.typesafe.play"
  lazy val playSbtPlugin = apply(playOrganization, "sbt-plugin")

  lazy val akkaOrganization = "com.typesafe.akka"
  lazy val akkaActor = apply(akkaOrganization, "akka-actor")
  lazy val akkaAgent = apply(akkaOrganization, "akka-agent")
  lazy val akkaCamel = apply(akkaOrganization, "akka-camel")
  lazy val akkaCluster = apply(akkaOrganization, "akka-cluster")
  lazy val akkaKernel = apply(akkaOrganization, "akka-kernel")
  lazy val akkaMultiNodeTestkit = apply(akkaOrganization, "akka-multi-node-testkit")
  lazy val akkaOsgi = apply(akkaOrganization, "akka-osgi")
  lazy val akkaRemote = apply(akkaOrganization, "akka-remote")
  lazy val akkaSlf4j = apply(akkaOrganization, "akka-slf4j")
  lazy val akkaTestkit = apply(akkaOrganization, "akka-testkit")

  /**
   * Reached as TypesafeLibrary.beta.akkaContrib, so the beta module stays apart from the main
   * names.
   */
  object beta {
    // akka
    lazy val akkaContrib = apply(akkaOrganization, "akka-contrib")
  }

  lazy val slickOrganization = "com.typesafe.slick"
  lazy val slick = apply(slickOrganization, "slick")
  lazy val slickCodegen = apply(slickOrganization, "slick-codegen")
  lazy val slickExtensions = apply(slickOrganization, "slick-extensions")
  lazy val slickTestkit = apply(slickOrganization, "slick-testkit")

  lazy val scalaOrganization = "org.scala-lang"
  lazy val scalaCompiler = apply(scalaOrganization, "scala-compiler")
  lazy val scalaReflect = apply(scalaOrganization, "scala-reflect")

  lazy val scalaModulesOrganization = "org.scala-lang.modules"
  lazy val scalaSwing = apply(scalaModulesOrganization, "scala-swing")
  lazy val scalaParserCombinators = apply(scalaModulesOrganization, "scala-parser-combinators")
  lazy val scalaXml = apply(scalaModulesOrganization, "scala-xml")

  /**
   * The lookup runs when sbt evaluates the setting, not when the lazy val is created, so a missing
   * module fails the build only in projects that use it.
   */
  def apply(organization: String, name: String) = Def.setting {
    val sbv = scalaBinaryVersion.value
    val u = rpUniverse.value
    findModule(u, organization, name)
  }

  private[sbtplugin] def generateDependencyOverrides(universe: RPUniverse): Seq[ModuleID] = {
    universe.modules.map(moduleFromRP)
  }
  /**
   * The artifact name depends on the attributes: name "slick" with Attributes(Some("2.11"), None)
   * becomes "slick_2.11", while both set or both empty keep "slick".
   */
  private[sbtplugin] def moduleFromRP(dep: ModuleInfo): ModuleID = dep.attributes match {
    case Attributes(None, None) => dep.organization % dep.name % dep.version
    case Attributes(Some(sv), None) => dep.organization % s"${dep.name}_$sv" % dep.version
    case Attributes(Some(sv), Some(sbv)) => dep.organization % dep.name % dep.version
  }

  /**
   * Organization and name must match exactly, and the first match in manifest order wins. No match
   * aborts with sys.error, naming the pair as "organization;name".
   */
  private[sbtplugin] def findModule(manifest: RPUniverse, organization: String, name: String): ModuleID = {
    // TODO - Use attributes to disambiguate.
    manifest.modules.withFilter(_.organization == organization).withFilter(_.name == name).map(moduleFromRP).headOption getOrElse {
      sys.error(s"$organization;$name is not a member of the typesafe reactive platform.  Please check your build configuration.")
    }
  }
}
