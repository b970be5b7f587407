// Stand-in for what the plugin and a build file take from `import sbt._`: the dependency builders, url(...),
// `file / "name"` and settingKeyAll.
import java.io.File

package object sbt {
  implicit final class GroupArtifact(val s: String) extends AnyVal {
    def %(name: String): (String, String) = (s, name)
    def at(location: String): Resolver = MavenRepository(s, location)
  }
  implicit final class ModuleBuilder(val ga: (String, String)) extends AnyVal {
    def %(revision: String): ModuleID = ModuleID(ga._1, ga._2, revision)
  }
  implicit final class RichFile(val f: File) extends AnyVal {
    def /(child: String): File = new File(f, child)
  }
  def url(s: String): java.net.URL = new java.net.URL(s)
  def file(s: String): File = new File(s)
  def settingKeyAll[T](k: SettingKey[T]): SettingKeyAll[T] = new SettingKeyAll(k)
}
