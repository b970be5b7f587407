/*
 * Loads the Reactive Platform manifest and derives the platform version, end-of-life date and
 * subscription id from it and from a properties file. It then rewrites each project's Ivy module
 * so its dependency overrides follow the platform's modules. Global settings chain a version
 * check, the manifest location and the manifest load. They also append two state transforms to
 * onLoad: one logs overridden platform dependencies, the other checks the subscription
 * asynchronously and warns about updates and end of life. Project settings pin the Scala version
 * and merge platform and user overrides through RPDependencyOverride.calculate. They also add
 * platform plugin jars and resolvers to the build.
 */
package com.typesafe.rp.sbtplugin

import sbt._
import sbt.plugins.{ IvyPlugin, SerializersPlugin }
import sbt.Keys._
import java.io.FileInputStream
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.language.reflectiveCalls
import scala.util.control.NonFatal
import com.typesafe.rp.manifest.{ PlatformInfo, RPIndex, RPUniverse, RPUniverseInfo }
import com.typesafe.rp.protocol.{ ModuleIDLite, PlatformRelease, RPDependencyWarningLite, SubscriptionIdEvent, SubscriptionLevelEvent }
import com.typesafe.rp.sbtplugin.ReactivePlatformKeys._
import com.typesafe.rp.sbtplugin.ReactivePlatformKeys.{ rpUniverse => rpUniverseSetting }
import java.{ util => ju }
import java.util.concurrent.TimeUnit.DAYS
import com.typesafe.rp.sbtplugin.LogUtil._

/**
 * This plugin depends on the ivy plugin for sbt and enhances the loading of the library dependencies using the
 * manifests provided by Reactive Platform.
 */
object TypesafeReactivePlatformIvyPlugin extends AutoPlugin {
  /**
   * Enabled automatically on every project that has both required plugins.
   */
  override def trigger = allRequirements
  override def requires = IvyPlugin && SerializersPlugin

  val typesafePropertiesName = "typesafe.properties"
  val typesafeSubscriptionName = "typesafe.subscription"
  val typesafeSubscriptionVisit = "Visit http://vendor.example/account/id to obtain a trial subscription id."
  /**
   * Days before end of life from which the upcoming end-of-life warning is logged.
   */
  val daysRemainingWarningDays = 60

  /**
   * Structural type, so calls on it go through reflection (hence the reflectiveCalls import).
   */
  type WithOverrides = {
    val overrides: Set[ModuleID]
    def withOverrides(overrides: Set[ModuleID]): ModuleSettings
  }

  /**
   * Only the exact string "true" enables debug mode; an unset property compares as false.
   */
  def isRPDebug: Boolean = "true" == sys.props("rp.debug")

  override def globalSettings: Seq[Setting[_]] = Seq(
    rpFullVersion := rpManifest.value.info.version,
    rpMajorVersion := rpManifest.value.info.family,
    rpEol := rpManifest.value.info.endOfLife,
    rpSbtVersionCheck := {
      val sv = sbtVersion.value
      sv match {
        // Example: "0.13.5" fails with an error, while "0.13.8" and "1.0.0" pass. Strings the
        // extractor cannot parse are ignored.
        case VersionNumber(ns, ts, es) =>
          val v = VersionNumber(ns, ts, es)
          if (v.size >= 3 && v._1 == Some(0) && v._2 == Some(13)) {
            v._3 match {
              case Some(n) if n < 7 =>
                sys.error(
                  s"""== Typesafe Reactive Platform: Typesafe Reactive Platform requires sbt 0.13.7 or above: $sv
                               |== Set sbt.version=0.13.7 in project/build.properties.""".stripMargin)
              case _ => // ignore
            }
          }
        case _ => // ignore
      }
      // The version string is the setting's value, so other settings can depend on the check.
      sv
    },
    rpManifestLocation := {
      val logger = sLog.value
      // Run the sbt version check before locating the manifest.
      rpSbtVersionCheck.value
      try {
        LoadManifest.manifestUrl
      } catch {
        // Only in debug mode is a failure turned into a fallback URL; otherwise the exception
        // fails the setting.
        case e: Exception if isRPDebug =>
          sLog.value.trace(e)
          logger.info("Failed to load RP manifest, entering debug mode of RP")
          url("file:///debug.rp.idx")
      }
    },
    rpManifest := {
      val location = rpManifestLocation.value
      // Kept as a dependency of the manifest.
      val subid = (rpSubscriptionId in LocalRootProject).value
      try {
        LoadManifest(location)
      } catch {
        // Debug fallback index built from fixed Scala versions and empty module lists, so loading
        // continues without a real manifest.
        case NonFatal(_) if isRPDebug => {
          new RPIndex(
            new PlatformInfo("rp-debug", "rp-debug", new ju.Date),
            new RPUniverse(
              new RPUniverseInfo(
                "2.11.1",
                "2.11",
                None),
              Seq()),
            new RPUniverse(
              new RPUniverseInfo(
                "2.10.4",
                "2.10",
                Some("0.13")),
              Seq()))
        }
      }
    },
    rpTypesafeProperties := {
      val file = (baseDirectory in LocalRootProject).value
      val isMeta = (isSbtBuild in LocalRootProject).value
      // For the meta-build (see isSbtBuild) the base directory already is the project folder, so
      // the file is looked up there directly.
      val propFile =
        if (isMeta) file / typesafePropertiesName
        else file / "project" / typesafePropertiesName
      if (propFile.exists) Some(propFile)
      else None
    },
    rpSubscriptionId := {
      rpTypesafeProperties.value match {
        case Some(prop) => {
          val fileInput = new FileInputStream(prop)
          val properties = new java.util.Properties
          // The stream is closed even if load throws. A missing key yields null from getProperty,
          // which Option turns into None.
          try {
            properties.load(fileInput)
          } finally {
            fileInput.close()
          }
          Option(properties getProperty typesafeSubscriptionName)
        }
        case _ => None
      }
    },
    rpWarningConfig := {
      // Log levels are read from ThisBuild only.
      val config0 = RPWarningConfig.Default
      // The `?` makes an unset level None, so the default from RPWarningConfig.Default is kept.
      val rpOverridesLevel = (logLevel in (ThisBuild, rpOverrides)).?.value
      val scalaLevel = (logLevel in (ThisBuild, overrideRpScalaVersion)).?.value
      val majorLevel = (logLevel in (ThisBuild, rpMajorVersion)).?.value
      val fullLevel = (logLevel in (ThisBuild, rpFullVersion)).?.value
      val subLevel = (logLevel in (ThisBuild, rpSubscriptionId)).?.value
      val manifestLevel = (logLevel in (ThisBuild, rpManifest)).?.value
      config0.copy(
        endOfLife = manifestLevel getOrElse config0.endOfLife,
        invalidSubscription = subLevel getOrElse config0.invalidSubscription,
        newPatch = fullLevel getOrElse config0.newPatch,
        newMajorVersion = majorLevel getOrElse config0.newMajorVersion,
        overridenScalaVersion = scalaLevel getOrElse config0.overridenScalaVersion,
        overridenDependency = rpOverridesLevel getOrElse config0.overridenDependency)
    },
    onLoad := onLoad.value andThen warnEviction.value andThen warnPlatformUpdate.value,
    overrideRpScalaVersion := WarnOverrideScalaVersion,
    SerializersPlugin.registerSettingSerialization(rpOverrideWarningsLite))

  /**
   * Builds the onLoad step that validates the subscription and reports updates and end of life.
   * The manifest and properties file are read when the setting is built, and the remaining values
   * are read from the loaded state.
   */
  private def warnPlatformUpdate: Def.Initialize[State => State] =
    Def.setting {
      val index = rpManifest.value
      val propFile = rpTypesafeProperties.value

      { (state: State) =>
        // The flag is set only after a successful pass, so the warnings are issued once per state
        // carrying it.
        if (state.get(rpEolAndSubscriptionWarningsIssued) getOrElse false) state
        else {
          val extracted = Project.extract(state)
          val fullVersion = extracted.get(rpFullVersion in LocalRootProject)
          val majorVersion = extracted.get(rpMajorVersion in LocalRootProject)
          val propOpt = extracted.get(rpTypesafeProperties in LocalRootProject)
          val subidOpt = extracted.get(rpSubscriptionId in LocalRootProject)
          val sesOpt = SendEventService getDetached state
          (propOpt, subidOpt) match {
            // A missing properties file or key throws from onLoad, outside the try below, so
            // loading fails before the flag is set.
            case (None, _) => {
              sesOpt foreach { _.sendEvent(SubscriptionIdEvent(fileExists = false, subscriptionId = None)) }
              sys.error(
                s"""== Typesafe Reactive Platform: project/$typesafePropertiesName must exist with $typesafeSubscriptionName=<YOUR SUBSCRIPTION ID>.
                       |== $typesafeSubscriptionVisit""".stripMargin)
            }
            case (_, None) => {
              sesOpt foreach { _.sendEvent(SubscriptionIdEvent(fileExists = true, subscriptionId = None)) }
              sys.error(
                s"""== Typesafe Reactive Platform: $typesafeSubscriptionName key was not found in $propFile.
                       |== $typesafeSubscriptionVisit""".stripMargin)
            }
            case (_, Some(subid)) => {
              try {
                sesOpt foreach { _.sendEvent(SubscriptionIdEvent(fileExists = true, subscriptionId = Some(subid))) }
                val warningConfig = extracted.get(rpWarningConfig in LocalRootProject)
                // In debug mode, a fixed invalid response with placeholder versions makes the
                // invalid-subscription warning fire, and usually the update warnings too, without
                // a network call.
                val response =
                  if (isRPDebug) Future { ValidateSubscriptionResponse(isValidSubscription = false, latestPatchRelease = "x", latestFullRelease = "y") }
                  else SubscriptionValidation.validateAsync(subid, fullVersion, majorVersion)
                val logger = state.log
                // The callbacks run later on the global execution context, so these messages can
                // appear after onLoad has returned.
                response onSuccess {
                  case resp: ValidateSubscriptionResponse => {
                    if (!resp.isValidSubscription) {
                      logger.log(outLevel(Level.Warn, warningConfig.invalidSubscription),
                        s"""== Typesafe Reactive Platform: No premium subscription attached to this account.
                       |== You are not licensed to use the associated JARs in production.""".stripMargin)
                    }
                    sesOpt foreach { _.sendEvent(SubscriptionLevelEvent(resp.isValidSubscription)) }
                    // Any difference from the current full version counts as a patch update. A
                    // major update is flagged when the latest release does not start with the
                    // family; for example, family "1.0" with latest "2.0.1" is flagged.
                    val fullUpdate = resp.latestPatchRelease != fullVersion
                    val majorUpdate = !resp.latestFullRelease.startsWith(majorVersion)
                    if (fullUpdate) {
                      logger.log(outLevel(Level.Warn, warningConfig.newPatch),
                        s"== Typesafe Reactive Platform: A new patch version of Typesafe Reactive Platform is available: ${resp.latestPatchRelease}")
                    }
                    if (majorUpdate) {
                      logger.log(outLevel(Level.Info, warningConfig.newMajorVersion),
                        s"== Typesafe Reactive Platform: A new major version version of Typesafe Reactive Platform is available: ${resp.latestFullRelease}")
                    }
                    sesOpt foreach { _.sendEvent(PlatformRelease(resp.latestPatchRelease, resp.latestFullRelease, fullVersion, majorVersion, fullUpdate, majorUpdate)) }
                  }
                }
                // Validation failures are logged at warn level only in debug mode, otherwise at
                // debug level.
                response onFailure {
                  case ex if isRPDebug => logger.warn(ex.getMessage)
                  case ex => logger.debug(ex.getMessage)
                }

                val daysRemaining = extracted.get(rpEolDaysRemaining in LocalRootProject)
                // Below 1 day means end of life has passed; 1 to 60 days gives a countdown warning
                // (e.g. "in 30 days"); above 60 nothing is logged.
                if (daysRemaining < 1) {
                  state.log.log(outLevel(Level.Warn, warningConfig.endOfLife),
                    s"== Typesafe Reactive Platform: version ${index.info.family} is end of life, please upgrade!")
                } else if (daysRemaining <= daysRemainingWarningDays) {
                  state.log.log(outLevel(Level.Warn, warningConfig.endOfLife),
                    s"== Typesafe Reactive Platform: version ${index.info.family} will be end of life in $daysRemaining days, please upgrade!")
                }
                state.put(rpEolAndSubscriptionWarningsIssued, true)
              } catch {
                // Any throwable here is swallowed and the state is returned without the flag, so
                // the next load tries again.
                case ex: Throwable => {
                  if (isRPDebug) state.log.error(ex.getMessage)
                  state
                }
              }
            }
          }
        }
      }
    }

  /**
   * Builds the onLoad step that logs every platform dependency overridden with a different
   * revision, in any project.
   */
  private def warnEviction: Def.Initialize[State => State] =
    Def.setting {
      // Warnings from every project are gathered when the setting is built; a conflict present in
      // several projects is logged once per project.
      val projectWarnings = settingKeyAll(ReactivePlatformKeys.rpOverrideWarnings).all(ScopeFilter(inAnyProject)).value

      { (state: State) =>
        val extracted = Project.extract(state)
        // Log levels come from the current project's view of the warning configuration.
        val config = extracted.get(rpWarningConfig in extracted.currentRef)
        val warnings: Seq[RPDependencyWarning] = projectWarnings.flatten
        for {
          w <- warnings
        } {
          state.log.log(outLevel(Level.Warn, config.overridenDependency),
            s"""|== Reactive Platform library ${w.rp.organization};${w.rp.name} is overridden.
            |==   Supported: ${w.rp.revision}
            |==   Found:     ${w.chosen.revision}""".stripMargin)
        }
        if (config.overridenDependency == Level.Error) {
          // Overridden dependencies are only reported through the log.
        }
        state
      }
    }

  /**
   * Returns second minus first in the given unit. TimeUnit.convert truncates toward zero, so 36
   * hours ahead gives 1 day and 36 hours past gives -1.
   */
  def getBadDateDiff(first: ju.Date, second: ju.Date, timeUnit: ju.concurrent.TimeUnit): Long = {
    val diffInMillies = second.getTime() - first.getTime()
    timeUnit.convert(diffInMillies, ju.concurrent.TimeUnit.MILLISECONDS)
  }

  // In this method, we do the heavy lifting of overriding dependencies to match
  // those found in the reactive platform bill of materials.
  override def projectSettings: Seq[Setting[_]] = Seq(
    isSbtBuild := {
      // True only for an sbt plugin project whose base directory is named "project"; a missing
      // sbtPlugin value counts as false.
      val file = (baseDirectory in ThisProject).value
      sbtPlugin.?.value.getOrElse(false) &&
        file.getName == "project"
    },
    rpUniverseSetting := rpManifest.value.production,
    // Use the Reactive Platform's Scala version.
    scalaVersion := rpUniverseSetting.value.info.scalaVersion,
    rpOverrides := TypesafeLibrary.generateDependencyOverrides(rpUniverseSetting.value).toSet,
    ivyScala := {
      // Note: This resets the scala version used by the build to match the overriden one.
      val logger = sLog.value
      val config = (rpWarningConfig in LocalRootProject).value
      val overrideScala = overrideRpScalaVersion.value
      val universe = rpUniverseSetting.value
      // When no Ivy Scala config is set, it stays absent. When the full versions already match,
      // the config is kept unchanged.
      ivyScala.value match {
        case None => None
        case Some(is) =>
          def newIs = is.copy(
            scalaFullVersion = universe.info.scalaVersion,
            scalaBinaryVersion = universe.info.scalaBinaryVersion)
          val isSame = is.scalaFullVersion == universe.info.scalaVersion
          // Example: a project on 2.11.6 with a platform on 2.11.1 under the warning mode logs the
          // message and switches both full and binary versions to the platform's.
          if (isSame) Some(is)
          else overrideScala match {
            case WarnOverrideScalaVersion => {
              logger.log(outLevel(Level.Warn, config.overridenScalaVersion),
                s"""|==  Scala version is being overridden to the Reactive Platform version.
                        |==  project scala     : ${is.scalaFullVersion}
                        |==  reactive platform : ${universe.info.scalaVersion} [selected]
                        |==
                        |== If you wish to disable this message, please set:
                        |==   ${overrideRpScalaVersion.key.label} := true
                        |==
                        |== If you wish to disable the override please set:
                        |==   ${overrideRpScalaVersion.key.label} := false""".stripMargin)
              Some(newIs)
            }
            case SilentOverrideScalaVersion => Some(newIs)
            case DontOverrideScalaVersion => Some(is)
          }
      }
    },
    ivyModule := {
      val logger = sLog.value

      val wc = (rpWarningConfig in LocalRootProject).value

      // When the Scala override is turned off, org.scala-lang modules are dropped from the
      // overrides, so the project's own Scala artifacts are not pinned.
      lazy val ignoreScala = overrideRpScalaVersion.value == DontOverrideScalaVersion

      // The existing overrides are replaced by each calculated chosen module. On a conflict the
      // user's revision wins, and platform-only modules are added.
      val newSettings: ModuleSettings = moduleSettings.value match {
        case x: InlineConfiguration =>
          val overrides: Set[ModuleID] =
            RPDependencyOverride.calculate(x.overrides, rpOverrides.value)
              .map(_.chosen)
              .filterNot(f => f.organization == "org.scala-lang" && ignoreScala)
              .toSet
          x.copy(overrides = overrides)
        // This settings class is recognised by runtime class name and updated through the
        // WithOverrides structural type.
        case x if x.getClass.getName == "sbt.InlineConfigurationWithExcludes" => {
          val x2 = x.asInstanceOf[WithOverrides]
          val overrides =
            RPDependencyOverride.calculate(x2.overrides, rpOverrides.value)
              .map(_.chosen)
              .filterNot(f => f.organization == "org.scala-lang" && ignoreScala)
              .toSet
          x2.withOverrides(overrides)
        }
        // Other module settings, such as external Ivy or POM files, pass through unchanged after a
        // warning.
        case unknown =>
          logger.log(outLevel(Level.Warn, wc.overridenDependency),
            s"""|== External Ivy or POM configurations are currently not supported by
                  |== Reactive Platform's automatic override.""".stripMargin)
          unknown
      }
      new IvySbt.Module(ivySbt.value, newSettings)
    },
    // Days remaining until the platform's end of life.
    rpEolDaysRemaining := {
      // Days from now until the manifest's end-of-life date; negative once that date has passed.
      val eol = rpManifest.value.info.endOfLife
      val current = new ju.Date
      getBadDateDiff(current, eol, DAYS)
    },
    // Collect all overrides that have occurred for reporting.
    rpOverrideWarnings := {
      val rpOv = rpOverrides.value
      val depOv = dependencyOverrides.value
      // Compares dependencyOverrides rather than the module settings' overrides, keeping only the
      // revision conflicts.
      RPDependencyOverride.calculate(depOv, rpOv) collect { case w: RPDependencyWarning => w }
    },
    rpOverrideWarningsLite := rpOverrideWarnings.value.toVector.collect { case RPDependencyWarning(chosen, rp) => RPDependencyWarningLite(ModuleIDLite(chosen), ModuleIDLite(rp)) },
    // Platform plugin jars found on the build's plugin classpath.
    rpPluginClasspath := {
      val build = loadedBuild.value
      // Plugin classpath entries from every build unit, filtered by isPlatformPlugin; breakOut
      // builds the setting's collection type directly.
      val pluginCp = build.units.values.flatMap { unit =>
        for (cp <- unit.unit.plugins.pluginData.dependencyClasspath) yield cp
      }
      pluginCp.collect({ case cp if isPlatformPlugin(cp) => cp })(scala.collection.breakOut)
    },
    pluginData := {
      val cp = rpPluginClasspath.value
      // The platform jars are appended to the existing plugin classpath. When no plugin data is
      // set, an empty PluginData is used and the jars are not added.
      pluginData.?.value match {
        case Some(pd) => pd.copy(dependencyClasspath = pd.dependencyClasspath ++ cp)
        case None => PluginData(Nil, Nil, None, None, Nil)
      }
    },
    rpResolvers := {
      val build = loadedBuild.value
      val resolvers = build.units.values.flatMap { unit =>
        for {
          // Takes only resolvers whose name starts with "typesafe-rp"; units without resolvers
          // contribute nothing.
          resolver <- unit.unit.plugins.pluginData.resolvers getOrElse Seq.empty
          if resolver.name startsWith "typesafe-rp"
        } yield resolver
      }
      resolvers.toSeq
    },
    // Put the RP resolvers ahead of the project's resolvers.
    resolvers := (rpResolvers.value ++ resolvers.value))

  /**
   * An entry counts only when it carries a moduleID attribute; entries without one are excluded.
   */
  private def isPlatformPlugin(cp: Attributed[java.io.File]): Boolean =
    cp.get(Keys.moduleID.key) match {
      case Some(m) => isPlatformPlugin(m)
      case None => false
    }

  /**
   * Matches on organization alone, except com.typesafe, which also needs a name starting with
   * "secure-rest-client".
   */
  private def isRestClientModule(m: ModuleID): Boolean = {
    m.organization match {
      case "com.typesafe.play" => true
      case "com.google.guava" => true
      case "org.scala-stm" => true
      case "commons-codec" => true
      case "io.netty" => true
      case "org.slf4j" => true
      case "commons-logging" => true
      case "com.ning" => true
      case "oauth.signpost" => true
      case "org.apache.httpcomponents" => true
      case "net.databinder.dispatch" => true
      case "ch.qos.logback" => true
      case "com.typesafe" if m.name startsWith "secure-rest-client" => true
      case "xerces" => true
      case "org.javassist" => true
      case "com.typesafe.netty" => true
      case "com.typesafe.rp" => true
      case "org.apache.commons" => true
      case "xml-apis" => true
      case "javax.transaction" => true
      case "org.joda" => true
      case "joda-time" => true
      case "com.typesafe.akka" => true
      case "com.fasterxml.jackson.core" => true
      case _ => false
    }
  }
  /**
   * Accepts any module the organization list accepts, plus the listed organization and name pairs.
   * For example, org.scala-lang scalap is accepted but scala-library is not.
   */
  private def isPlatformPlugin(m: ModuleID): Boolean =
    isRestClientModule(m) || ((m.organization, m.name) match {
      case ("org.scala-sbt", n) if n startsWith "serialization" => true
      case ("org.scala-sbt", n) if n startsWith "core-next" => true
      case ("org.scala-sbt", n) if n startsWith "sbt-core-next" => true
      case ("org.scala-lang.modules", n) if n startsWith "scala-pickling" => true
      case ("org.json4s", _) => true
      case ("com.typesafe", "config") => true
      case ("org.spire-math", _) => true
      case ("com.typesafe.rp", _) => true
      case ("com.cunei", _) => true
      case ("com.fasterxml.jackson.core", n) => true
      case ("org.scala-lang", "scalap") => true
      case _ => false
    })

  /**
   * Names made available in build definitions without an import.
   */
  object autoImport extends ReactivePlatformKeys {
    val TypesafeLibrary = com.typesafe.rp.sbtplugin.TypesafeLibrary
    def typesafeLibrary(organization: String, name: String): Def.Initialize[ModuleID] =
      TypesafeLibrary(organization, name)
    val RPWarningConfig = com.typesafe.rp.sbtplugin.RPWarningConfig
  }
}
