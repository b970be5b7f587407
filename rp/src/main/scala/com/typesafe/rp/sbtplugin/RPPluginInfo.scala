/*
 * Bundles plugin modules, their classpath entries and resolvers into one value.
 */
package com.typesafe.rp.sbtplugin

import sbt.{ ModuleID, Attributed, Resolver }
import java.io.File

case class RPPluginInfo(
  modules:   Seq[ModuleID],
  cp:        Seq[Attributed[File]],
  resolvers: Seq[Resolver])
