// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import java.io.File
import java.nio.file.{Files, Paths}

import fr.belrabex.rabbitmq.util.LogUtil

import scala.io.Source
import scala.util.{Failure, Success, Try}

/** Files and shell commands. */
object FileUtil {

  private lazy val defaultLogUtil = new LogUtil()

  /**
   * Runs the commands one after the other with bash, in the folder dir, as a script does: a
   * command that fails, or cannot start, is logged with its output, and the next ones still run.
   */
  def runCMDInScript(dir: String, commands: Seq[String], logUtil: LogUtil = defaultLogUtil): Unit =
    commands.foreach { command =>
      Try {
        val process = new ProcessBuilder("bash", "-c", command)
          .directory(new File(dir))
          .redirectErrorStream(true)
          .start()
        process.getOutputStream.close()
        val output = Source.fromInputStream(process.getInputStream, "UTF-8").mkString
        (process.waitFor(), output)
      } match {
        case Success((0, _)) => ()
        case Success((exitCode, output)) =>
          logUtil.error(s"Command failed in $dir (exit code $exitCode): $command\n$output")
        case Failure(error) =>
          logUtil.error(s"Command could not run in $dir: $command\n${error.getMessage}")
      }
    }

  /** The folder path with a trailing "/", ready for file names to be appended. */
  def toPath(dir: String): String = if (dir.endsWith("/")) dir else dir + "/"

  /** The whole content of the file. */
  def readFileToByteArray(path: String): Array[Byte] = Files.readAllBytes(Paths.get(path))

  /** Creates the folder and its missing parents; an existing folder is left as it is. */
  def createDir(path: String): Unit = Files.createDirectories(Paths.get(path))

  /** Deletes the file, or the folder with everything in it. */
  def rmFiles(path: String): Unit = {
    def delete(f: File): Unit = {
      if (f.isDirectory && !Files.isSymbolicLink(f.toPath))
        Option(f.listFiles()).foreach(_.foreach(delete))
      f.delete()
    }
    delete(new File(path))
  }
}
