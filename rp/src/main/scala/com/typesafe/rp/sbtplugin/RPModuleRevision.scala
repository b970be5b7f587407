/*
 * Pairs an organization with a module name, carrying no revision.
 */
package com.typesafe.rp.sbtplugin

case class RPModuleRevision(organization: String, name: String)
