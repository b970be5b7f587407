package com.typesafe.rp.sbtplugin

import sbt._

/**
 * Pins dependency resolution to chosen; equality compares chosen by value.
 */
final case class NonConflictedOverride(chosen: ModuleID) extends
  RPDependencyOverride
