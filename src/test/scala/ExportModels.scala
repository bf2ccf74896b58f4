/*
 * Builds, once, the model files and database rows that ExportModelFilesTest and ExportResearchTest
 * rely on. The installed lazy value writes Word and Excel bookmark models in the root, PIEZOMETRIE
 * and QUALITE folders, plus an empty research workbook. It compiles two Jasper reports from
 * conf/models and also zips the station report into each folder. It then replaces the test
 * commune, stations and one analysis in the database. word and excel produce the file bytes, and
 * write saves them.
 */
import java.io.{File, FileOutputStream}
import java.math.BigInteger
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import net.sf.jasperreports.engine.JasperCompileManager
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import play.api.db.Database

/**
 * The model files of the export routes, made in MODELS_DIRECTORY: fiche_station.docx/.xlsx (bookmarks of
 * BookmarksEnum) for the piezometers, the qualitometers and, at the top, the AEP installations; fiche_station.zip
 * (conf/models/fiche_station.jrxml compiled, as fiche_station.jasper) for the Jasper route; QUALITE/BILANS/bilan.xlsx for the research;
 * modele_pdf.jasper (conf/models/modele_pdf.jrxml compiled) for EXPORT_MODEL_PDF. Also the stations of the tests.
 */
object ExportModels {
  val models: String = sys.env("MODELS_DIRECTORY")
  /**
   * These are label and bookmark name pairs. Word models use the name as a bookmark, and Excel
   * models use it as a #name cell.
   */
  val bookmarks = Seq("Code station" -> "CODE_STATION", "Nom" -> "NOM_STATION", "Code commune" -> "C_COMMUNE",
    "Commune" -> "COMMUNE", "X" -> "COORDONNEE_X", "Y" -> "COORDONNEE_Y", "Date d'édition" -> "DATE_EDITION")
  val piezometerId = 990801
  val qualitometerId = 990802
  val aepId = 990803

  /**
   * Being lazy, the setup runs on first access only, so each test class can reference it without
   * rewriting the files or rows.
   */
  lazy val installed: Unit = {
    // The empty prefix puts a model set at the root of MODELS_DIRECTORY.
    Seq("", "PIEZOMETRIE/", "QUALITE/").foreach { dir =>
      new File(models + dir).mkdirs()
      write(models + dir + "fiche_station.docx", word())
      write(models + dir + "fiche_station.xlsx", excel(Seq("fiche" -> bookmarks.map { case (l, b) => Seq(l, "#" + b) })))
    }
    new File(models + "QUALITE/BILANS").mkdirs()
    // Makes six sheets named after the research bookmarks, each left without rows.
    write(models + "QUALITE/BILANS/bilan.xlsx",
      excel(Seq("#RESULTATS", "#INDICES", "#ETATS", "#STATIONS", "#SELECTION", "#SEUILS").map(_ -> Seq())))
    // The jrxml paths are relative, so the tests must run from the project root.
    JasperCompileManager.compileReportToFile("conf/models/modele_pdf.jrxml", models + "modele_pdf.jasper")
    JasperCompileManager.compileReportToFile("conf/models/fiche_station.jrxml", models + "fiche_station.jasper")
    Seq("PIEZOMETRIE/", "QUALITE/").foreach { dir =>
      val zip = new ZipOutputStream(new FileOutputStream(models + dir + "fiche_station.zip"))
      // Each zip holds the compiled report under the name fiche_station.jasper.
      zip.putNextEntry(new ZipEntry("fiche_station.jasper"))
      zip.write(Files.readAllBytes(new File(models + "fiche_station.jasper").toPath))
      zip.close()
    }
    // Deletes come first, so reruns insert over clean ids.
    TestApp.instance[Database].withConnection { c =>
      Seq(s"delete from piezometres where codepiezometre = $piezometerId",
        s"delete from qualitometres where codequalitometre = $qualitometerId",
        s"delete from aep_installations where codeinstallation = $aepId",
        s"delete from chroniques_analyses where codequalitometre = $qualitometerId",
        "delete from communes where codecommune = '99801'",
        "insert into communes (codecommune, nom) values ('99801', 'Bourg-Test')",
        s"insert into piezometres (codepiezometre, codebss, nom, codecommune, x, y) values ($piezometerId, 'BSS-P-1', 'Piezo test', '99801', 1.5, 2.5)",
        s"insert into qualitometres (codequalitometre, codebss, nom, codecommune, x, y) values ($qualitometerId, 'BSS-Q-2', 'Qualito test', '99801', 3.5, 4.5)",
        s"insert into aep_installations (codeinstallation, identifiant, nom, codecommune, x, y) values ($aepId, 'AEP-3', 'Captage test', '99801', 5.5, 6.5)",
        s"insert into chroniques_analyses (codequalitometre, numanalyse, numprelevement, codeparametre, resultat) values ($qualitometerId, 1, 1, '1340', 12.5)"
      ).foreach(c.createStatement().execute)
    }
  }

  def write(path: String, content: Array[Byte]): Unit = Files.write(new File(path).toPath, content)

  /** A paragraph per bookmark: its label, then the empty bookmark. */
  private def word(): Array[Byte] = {
    val document = new XWPFDocument()
    bookmarks.zipWithIndex.foreach { case ((label, name), i) =>
      val paragraph = document.createParagraph()
      paragraph.createRun().setText(label + " : ")
      // Start and end share id i and enclose no run, so each bookmark is empty and follows its
      // label text.
      val start = paragraph.getCTP.addNewBookmarkStart()
      start.setName(name)
      start.setId(BigInteger.valueOf(i))
      paragraph.getCTP.addNewBookmarkEnd().setId(BigInteger.valueOf(i))
    }
    val out = new java.io.ByteArrayOutputStream()
    document.write(out)
    out.toByteArray
  }

  /**
   * Sheets are created in the given order, with rows and cells indexed from 0. Every value is
   * written as a string cell.
   */
  def excel(sheets: Seq[(String, Seq[Seq[String]])]): Array[Byte] = {
    val workbook = new XSSFWorkbook()
    sheets.foreach { case (name, rows) =>
      val sheet = workbook.createSheet(name)
      rows.zipWithIndex.foreach { case (cells, r) =>
        val row = sheet.createRow(r)
        cells.zipWithIndex.foreach { case (value, c) => row.createCell(c).setCellValue(value) }
      }
    }
    val out = new java.io.ByteArrayOutputStream()
    workbook.write(out)
    out.toByteArray
  }
}
