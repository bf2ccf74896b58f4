/*
 * Runs the STEPFlow export job for a treatment plant and checks the CSV it writes under
 * UPLOAD_DIRECTORY/DATA. The seeded data link two industrial sites to the plant through one basin,
 * give their activities per-parameter emission fluxes, and name a parameter selection. runExport
 * inserts the job row, sends it on the job topic and polls for its status and file name. The test
 * then matches the file name pattern and the exact lines.
 */
import java.io.File
import java.nio.file.Files

import ExportJobTestData._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

import scala.collection.JavaConverters._

class ExportJobSTEPFlowTest {
  @Test def writesTheFlowsTheChainComputes(): Unit = {
    sql(
      "delete from aep_installations where codeinstallation in (991331, 991332, 991334)",
      "delete from inst_sites_indus where codeinstallation in (991332, 991334)",
      "delete from inst_activites where codeactivite in ('T99', 'T98')",
      "delete from inst_activites_emissions where codeactivite in ('T99', 'T98')",
      "delete from inst_step_bassins where idbassin = 991333",
      "delete from inst_step_bassins_etablissements where idbassin = 991333",
      "delete from analyses_parametres where code in ('99131', '99132')",
      "delete from analyses_parametres_selections where code = 'SEL_991331'",
      "delete from communes where codecommune = '84933'",
      "insert into communes (codecommune, nom) values ('84933', 'Commune step')",
      "insert into aep_installations (codeinstallation, identifiant, nom, typeinstallation, codecommune) values " +
        "(991331, 'STEP-99', 'Station epuration', 18, '84933'), (991332, 'USI-1', 'Usine test', 1, '84933'), (991334, 'ATL-1', 'Atelier test', 1, '84933')",
      "insert into inst_activites (codeactivite, libelle, categorieactivite) values ('T99', 'Traitement de surface', 1), ('T98', 'Atelier', null)",
      "insert into inst_sites_indus (codeinstallation, siret, codeactivite, categorieactivite, trancheeffectif, icpe, conventiondeversement) " +
        "values (991332, '99133100000011', 'T99', 1, 2, true, false), (991334, '99133400000011', 'T98', null, 1, false, false)",
      "insert into inst_step_bassins (idbassin, codeinstallation, identifiantbassin, nombassin) values (991333, 991331, 'B1', 'Bassin step')",
      "insert into inst_step_bassins_etablissements (idbassin, codeinstallation, codestep) values (991333, 991332, 991331), (991333, 991334, 991331)",
      "insert into analyses_parametres (code, nom) values ('99131', 'Zinc test'), ('99132', 'Cuivre test')",
      "insert into inst_activites_emissions (codeactivite, codeparametre, sourcedonnees, fluxkgjourentreprise, fluxkgjouremploye) " +
        "values ('T99', '99131', 0, 1.5, 0.25), ('T99', '99132', null, 2, 0), ('T98', '99131', 0, 3, 0)",
      "insert into analyses_parametres_selections (code, num, codeparametre) values ('SEL_991331', 1, '99131'), ('SEL_991331', 2, '99132')"
    )
    // The job writes into DATA under the upload directory, so that folder must exist before the
    // run.
    new File(sys.env("UPLOAD_DIRECTORY"), "DATA").mkdirs()
    // Today's date is read both before and after the run, so a run that crosses midnight still
    // matches one of the two dates.
    val days = Seq(new DateTime().toString("dd_MM_YYYY"))
    val (state, file) = runExport(991331, "STEPFlow",
      Json.obj("idInstallation" -> 991331, "codeInstallation" -> "STEP-99", "codeSelection" -> "SEL_991331"))
    assertEquals(Some("SUCCESS"), state)
    assertTrue(file.get, (days :+ new DateTime().toString("dd_MM_YYYY")).exists(day => file.get.startsWith("STEP_flux_STEP-99_" + day + "_")))
    // UPLOAD_DIRECTORY is joined by plain concatenation, so it must end with a separator.
    val lines = Files.readAllLines(new File(sys.env("UPLOAD_DIRECTORY") + "DATA/" + file.get).toPath).asScala
    // There is one line per site and selected parameter, and the plant itself is not listed. The
    // 1.75 is the 1.5 enterprise flux plus the 0.25 employee flux of the T99 zinc row, while 2 and
    // 3 come from rows whose employee flux is zero.
    assertEquals(Seq("siret;etablissement;codeparametre;parametre;flux_kg_jour",
      "99133100000011;Usine test;99131;Zinc test;1.75", "99133100000011;Usine test;99132;Cuivre test;2",
      "99133400000011;Atelier test;99131;Zinc test;3"), lines)
  }
}
