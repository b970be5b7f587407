/*
 * Compares the user's dependency overrides with the platform's modules, matching on organization
 * and name. Each key present in either set gives one result. It gives a warning only when both
 * sides name the module with different revisions. Otherwise it gives a plain override.
 */
package com.typesafe.rp.sbtplugin

import sbt.ModuleID

/**
 * Result of one organization/name comparison; chosen is the module to put into the Ivy overrides.
 */
sealed trait RPDependencyOverride {
  def chosen: ModuleID
}

/**
 * Conflict case: chosen is the user's module, rp is the platform's differing revision.
 */
final case class RPDependencyWarning(chosen: ModuleID, rp: ModuleID) extends RPDependencyOverride

final case class NonConflictedOverride(chosen: ModuleID) extends
  RPDependencyOverride

object RPDependencyOverride {

  /**
   * Key used for matching, so revisions are ignored when pairing user and platform modules.
   */
  private case class OrgModule(organization: String, module: String)

  private object OrgModule {
    def apply(in: ModuleID): OrgModule =
      OrgModule(in.organization, in.name)
  }
  def calculate(
    user: Set[ModuleID],
    rp:   Set[ModuleID]): Seq[RPDependencyOverride] = {
    val overrides = scala.collection.mutable.HashMap[OrgModule, ModuleID]()
    // Entries sharing organization and name replace each other. Because a Set has no defined
    // order, which revision survives among duplicates is not fixed.
    for (u <- user) {
      val key = OrgModule(u)
      if (overrides contains key) {
        overrides remove key
        overrides put (key, u)
      } else {
        overrides put (key, u)
      }
    }
    // If rp holds two revisions of one module, toMap keeps whichever comes last.
    val rps = rp.map(t => OrgModule(t) -> t).toMap
    val result = (rps.keySet ++ overrides.keySet) map { key =>
      val rpIdOpt = rps.get(key)
      val userIdOpt = overrides.get(key)
      (rpIdOpt, userIdOpt) match {
        case (Some(mid), None) => NonConflictedOverride(mid)
        case (None, Some(mid)) => NonConflictedOverride(mid)
        // Revisions are compared as exact strings. For example, user akka-actor 2.3.4 against
        // platform 2.3.9 gives RPDependencyWarning(2.3.4, 2.3.9), while equal revisions give the
        // platform module.
        case (Some(tid), Some(uid)) => {
          if (tid.revision == uid.revision) {
            // No conflict
            NonConflictedOverride(tid)
          } else {
            RPDependencyWarning(uid, tid)
          }
        }
        // Unreachable, since every key comes from the union of both key sets.
        case _ => sys.error("Logic error calculating RP overrides!!")
      }
    }
    result.toSeq

  }

}
