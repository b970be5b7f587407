package com.typesafe.rp.sbtplugin

import java.io.{ ByteArrayOutputStream, File, PrintStream }
import java.nio.file.Files
import sbt._

/** A temporary build directory loaded through the host, with its settings given in code. */
class Builds(properties: Option[String] = Some("typesafe.subscription=abc-123"), sbtVersion: Option[String] = None,
  dirName: String = "build") {
  val base = new File(Files.createTempDirectory("rp").toFile, dirName)
  private val project = if (dirName == "project") base else new File(base, "project")
  project.mkdirs()
  properties foreach { p => Files.write(new File(project, "typesafe.properties").toPath, p.getBytes) }
  sbtVersion foreach { v => Files.write(new File(base, "project/build.properties").toPath, s"sbt.version=$v".getBytes) }

  private val bytes = new ByteArrayOutputStream
  var state: State = Main.initialState(base, new PrintStream(bytes, true))
  def out: String = bytes.synchronized(bytes.toString)

  /** Loads the build and runs onLoad, as the host does at start and on reload; rp.debug as given. */
  def load(settings: Seq[Setting[_]] = Nil, plugin: Seq[Setting[_]] = Nil, debug: Boolean = true): this.type = {
    Builds.debug(debug)
    state = Main.load(state, settings, plugin)
    this
  }
  def get[T](k: SettingKey[T]): T = Project.extract(state).get(k)

  /** Waits for a line that the subscription check logs later. */
  def await(text: String): String = {
    val end = System.currentTimeMillis + 10000
    while (!out.contains(text) && System.currentTimeMillis < end) Thread.sleep(20)
    out
  }
}

object Builds {
  def debug(on: Boolean): Unit = {
    if (on) sys.props("rp.debug") = "true" else sys.props -= "rp.debug"
    // Nothing in the tests reaches the service address that the plugin names.
    if (!sys.props.contains("rp.validate.url")) sys.props("rp.validate.url") = "http://127.0.0.1:9/"
  }
}
