/*
 * Runs shell commands through FileUtil in a temporary folder, reads back what they wrote, and
 * checks that rmFiles removes the folder afterwards.
 */
package fr.belrabex.utils

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class FileUtilTest {

  @Test def runCMDInScriptRunsEachCommandInTheFolder(): Unit = {
    val dir = Files.createTempDirectory("fileutil").toFile
    try {
      // The failing "false" in the middle does not stop the last command. The quoted 'a b' shows
      // that a name with a space passes through intact.
      FileUtil.runCMDInScript(dir.getPath, Seq("mkdir 'a b'", "false", "echo done > 'a b'/out.txt"))
      val out = new File(dir, "a b/out.txt")
      assertTrue(out.exists)
      assertEquals("done\n", new String(FileUtil.readFileToByteArray(out.getPath), "UTF-8"))
      // a folder that does not exist is logged, not thrown
      FileUtil.runCMDInScript(new File(dir, "missing").getPath, Seq("true"))
    } finally FileUtil.rmFiles(dir.getPath)
    // rmFiles runs in the finally block, so the folder is gone even when an assertion above
    // failed.
    assertFalse(dir.exists)
  }
}
