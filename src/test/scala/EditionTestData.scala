/*
 * Shared fixture of the edition tests: the ids of the inserted rows, the layouts compiled once per
 * JVM, a helper reading the text of a PDF, and insert, which rebuilds the whole data set. Each
 * test class calls insert in its @Before, so every test starts from the same rows whatever an
 * earlier test changed, such as the reading coefficient or the extra old meter.
 */
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import play.api.db.Database

/**
 * A survey of 2024 (993201) where the exploitation EXPL-ED (993401) of "Exploitant Edition" declares
 * (993501) the point PT-ED (993601), with the pump EP-ED on it and the meter DC-ED on the pump,
 * read 1000 then 2500 in 2023, 12 000 m3 authorised for 2023 and 15 000 m3 for 2024. Also the
 * edition layouts of conf/models, compiled into MODELS_DIRECTORY as ./start does.
 */
object EditionTestData {
  /**
   * The same ids are written literally in the SQL below, so changing one here needs the matching
   * change in the statements.
   */
  val idSurvey = 993201
  val idExploitation = 993401
  val idDeclaration = 993501
  val idInstallation = 993601

  /**
   * A lazy Unit, so the compilation into MODELS_DIRECTORY runs on first access only; insert
   * touches it so the layouts exist before any edition is requested.
   */
  lazy val templates: Unit = controllers.EditionModels.compile(sys.env("MODELS_DIRECTORY"))

  /**
   * Extracts the text page by page with a single reader and joins the pages with newlines;
   * no-break spaces become plain spaces so an assertion can look for 12 000 whichever space the
   * layout printed.
   */
  def pdfText(path: String): String = {
    val reader = new PdfReader(path)
    (1 to reader.getNumberOfPages).map(new PdfTextExtractor(reader).getTextFromPage(_)).mkString("\n").replace('\u00a0', ' ')
  }

  /**
   * Every statement runs on one Statement, because the prefix c.createStatement() of the method
   * value is evaluated once; the first failing statement throws and leaves the later ones unrun.
   */
  def insert(): Unit = {
    templates
    TestApp.instance[Database].withConnection { c =>
      // Deletes come first so the data can be inserted again after any test, including the DC-OLD
      // rows with id 993703 that a notification test adds. Rows naming another id are removed
      // before that id's own row, such as the readings of 993702 before equipment 993702, and the
      // inserts go the other way. Each volume row points to the forecast usage of its year: 12000
      // with 993802 for 2023, 15000 with 993801 for 2024.
      Seq(
        "delete from mat_chroniques where idmateriel = 993702",
        "delete from mat_comptages where codeinstallation = 993702",
        "delete from mat_pompes where id = 993701",
        "delete from mat_divers_situations where id in (993701, 993702, 993703)",
        "delete from mat_divers where id in (993701, 993702, 993703)",
        "delete from agri_prel_usages_previ where enqueteid = 993201",
        "delete from agri_prel_volumes where idexploitation = 993401",
        "delete from agri_usages where idusage = 9931",
        "delete from agri_declarations_pt_prel where enqueteid = 993201",
        "delete from agri_exploitations_points_prelevements where codeexploitation = 993401",
        "delete from agri_prel_ouvrages where codeinstallation = 993601",
        "delete from agri_prel where codeinstallation = 993601",
        "delete from aep_installations where codeinstallation = 993601",
        "delete from agri_exploitations_intervenants where codeexploitation = 993401",
        "delete from agri_declarations where id = 993501",
        "delete from agri_exploitations where codeexploitation = 993401",
        "delete from agri_enquetes where id = 993201",
        "delete from cms where id = 993301",
        "delete from contacts where codecontact in (993101, 993102)",
        "delete from intervenants_codifications where codeintervenant = 993001",
        "delete from intervenants where codeintervenant in (993001, 993002)",
        "delete from communes where codecommune = '99301'",
        "insert into communes (codecommune, nom) values ('99301', 'Ville-Edition')",
        """insert into intervenants (codeintervenant, nom, rue, codepostal, codecommune, siret, typestructure) values
           (993001, 'Exploitant Edition', '1 chemin des Saules', '84300', '99301', '12345678900012', 2),
           (993002, 'Chambre Edition', null, null, '99301', null, 1)""",
        "insert into intervenants_codifications (codeintervenant, typecodification, codification) values (993001, 1, 'PAC-993')",
        """insert into contacts (codecontact, nom, codecommune) values (993101, 'Representant Edition', '99301'),
           (993102, 'Proprietaire Edition', '99301')""",
        "insert into cms (id, titre, soustitre, commentaire) values (993301, 'Notification', 'Campagne 2024', 'Voici vos volumes.')",
        """insert into agri_enquetes (id, libelle, annee, typeenquete, datefin, codeintervenant, idcms)
           values (993201, 'Enquete edition', 2024, 1, '2024-03-31', 993002, 993301)""",
        "insert into agri_exploitations (codeexploitation, codification, codegestionnaire) values (993401, 'EXPL-ED', 993001)",
        "insert into agri_declarations (id, codeexploitation, enqueteid, derniereetape) values (993501, 993401, 993201, 4)",
        "insert into agri_exploitations_intervenants (codeexploitation, codecontact, typeintervenant) values (993401, 993101, -1)",
        """insert into aep_installations (codeinstallation, identifiant, nom, codecommune, localisation, codeproprietaire)
           values (993601, 'PT-ED', 'Forage Edition', '99301', 'Les Saules', 993102)""",
        "insert into agri_prel (codeinstallation, typeprelevement, natureprelevement) values (993601, 1, 1)",
        "insert into agri_prel_ouvrages (codeinstallation, profondeur) values (993601, 42.5)",
        "insert into agri_exploitations_points_prelevements (codeexploitation, codeinstallation, codeetat) values (993401, 993601, 1)",
        "insert into agri_declarations_pt_prel (enqueteid, codeexploitation, codeinstallation, codeetat) values (993201, 993401, 993601, 1)",
        "insert into agri_usages (idusage, description) values (9931, 'Irrigation edition')",
        """insert into agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, anneedemande, anneeencours,
           idusage, surface, volumedemandeannuel) values (993801, 993601, 993401, 993201, 2024, false, 9931, 10.5, 15000),
           (993802, 993601, 993401, 993201, 2023, true, 9931, 9, 11000)""",
        """insert into agri_prel_volumes (codeinstallation, idexploitation, idenquete, idusageprevi, anneedemande, debitautorisation,
           volumeautorise, volumeautorisetiage) values (993601, 993401, 993201, 993802, 2023, 30, 12000, 3000),
           (993601, 993401, 993201, 993801, 2024, 30, 15000, 4000)""",
        "insert into mat_divers (id, code, noserie) values (993701, 'EP-ED', 'SN-EP'), (993702, 'DC-ED', 'SN-DC')",
        """insert into mat_divers_situations (id, codesite, typesite, libellesite, datesituation) values
           (993701, 993601, 7, 'PT-ED', '2020-01-01'), (993702, 993701, 8, 'EP-ED', '2020-01-01')""",
        "insert into mat_pompes (id, debitmaxi, debitfonctionnement) values (993701, 50, 40)",
        "insert into mat_comptages (codeinstallation, type, coefflecture, marque) values (993702, 1, 1, 'Marque')",
        """insert into mat_chroniques (idmateriel, typemesure, datemesure, mesure) values
           (993702, 2, '2023-06-01', 1000), (993702, 2, '2023-09-30', 2500)"""
      ).foreach(c.createStatement().execute)
    }
  }
}
