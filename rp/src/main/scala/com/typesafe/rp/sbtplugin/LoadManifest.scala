package com.typesafe.rp.sbtplugin

import java.net.URL
import com.typesafe.rp.manifest._
import sbt.serialization._

/**
 * Finds and reads the platform index bundled in the plugin jar.
 */
object LoadManifest {
  val resourceName = "platform.rp.idx"

  /** Throws when the plugin jar holds no index. */
  def manifestUrl: URL =
    Option(getClass.getResource(resourceName)) getOrElse sys.error(s"Reactive Platform index $resourceName not found")

  /** Throws when the index can't be read or parsed. */
  def apply(url: URL): RPIndex = {
    val source = scala.io.Source.fromURL(url, "UTF-8")
    val json = try source.mkString finally source.close()
    fromJsonString[RPIndex](json).get
  }
}
