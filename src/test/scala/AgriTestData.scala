/*
 * Builds a fixed survey data set through TestApp's Database, with one survey, two exploitations,
 * their points, equipment, meter readings and accounting rows. insert first deletes every row
 * carrying the fixture ids and then inserts them again, so it can run before each test without
 * duplicates. Rows that refer to other rows are deleted first and inserted last. idSurvey and
 * idsExploitations expose the inserted ids for the tests.
 */
import play.api.db.Database

/**
 * A survey (990101, 2023) with two exploitations (EXPL-A, EXPL-B), each declared with one sampling
 * point, a pump on the point, a meter on the pump and one index reading of 2023.
 */
object AgriTestData {
  /**
   * Matches the survey id inserted by insert; idsExploitations below matches the two exploitation
   * codes.
   */
  val idSurvey = 990101L
  val idsExploitations = Seq(990301L, 990302L)

  /**
   * Runs each string in order on one connection. Eta-expansion evaluates c.createStatement() once,
   * so a single Statement is reused for all strings. A failing statement throws, and the
   * statements after it are not run.
   */
  def sql(statements: String*): Unit =
    TestApp.instance[Database].withConnection(c => statements.foreach(c.createStatement().execute))

  /**
   * Equipment is chained through mat_divers_situations.codesite: the points 990501 and 990502
   * carry 990601 and 990603, which in turn carry 990602 and 990604.
   */
  def insert(): Unit = {
    // The deletes run in the reverse order of the inserts, so no row is removed while another
    // fixture row still names its id.
    sql(
      "delete from mat_chroniques where idmateriel in (990602, 990604)",
      "delete from mat_comptages where codeinstallation in (990602, 990604)",
      "delete from mat_divers_situations where id in (990601, 990602, 990603, 990604)",
      "delete from mat_divers where id in (990601, 990602, 990603, 990604)",
      "delete from agri_declarations_pt_prel where enqueteid = 990101",
      "delete from agri_declarations_intervenants_maj where enqueteid = 990101",
      "delete from agri_exploitations_points_prelevements where codeexploitation in (990301, 990302)",
      "delete from agri_prel where codeinstallation in (990501, 990502)",
      "delete from aep_installations where codeinstallation in (990501, 990502)",
      "delete from agri_declarations where id in (990401, 990402)",
      "delete from agri_exploitations_compta_variables where codeexploitation in (990301, 990302)",
      "delete from agri_exploitations_compta where codeexploitation in (990301, 990302)",
      "delete from agri_compta_services where idservice = 990001",
      "delete from agri_exploitations where codeexploitation in (990301, 990302)",
      "delete from intervenants_codifications where codeintervenant in (990201, 990202)",
      "delete from intervenants where codeintervenant in (990201, 990202)",
      "delete from communes where codecommune = '84901'",
      "delete from agri_enquetes where id = 990101",
      "insert into agri_enquetes (id, libelle, annee, typeenquete) values (990101, 'Enquete test', 2023, 1)",
      "insert into communes (codecommune, nom) values ('84901', 'Commune test')",
      "insert into intervenants (codeintervenant, nom, codecommune) values (990201, 'Gestionnaire A', '84901'), (990202, 'Gestionnaire B', '84901')",
      "insert into intervenants_codifications (codeintervenant, typecodification, codification) values (990201, 1, 'IC-A'), (990202, 1, 'IC-B')",
      "insert into agri_exploitations (codeexploitation, codification, codegestionnaire) values (990301, 'EXPL-A', 990201), (990302, 'EXPL-B', 990202)",
      "insert into agri_declarations (id, codeexploitation, enqueteid, derniereetape) values (990401, 990301, 990101, 4), (990402, 990302, 990101, 4)",
      "insert into aep_installations (codeinstallation, identifiant, nom, codecommune) values (990501, 'PT-A', 'Point A', '84901'), (990502, 'PT-B', 'Point B', '84901')",
      "insert into agri_prel (codeinstallation, typeprelevement) values (990501, 1), (990502, 1)",
      "insert into agri_exploitations_points_prelevements (codeexploitation, codeinstallation, codeetat) values (990301, 990501, 1), (990302, 990502, 1)",
      "insert into agri_declarations_pt_prel (codeexploitation, codeinstallation, enqueteid, codeetat) values (990301, 990501, 990101, 1), (990302, 990502, 990101, 1)",
      "insert into mat_divers (id, code, noserie) values (990601, 'EP-A', 'SN-EP-A'), (990602, 'DC-A', 'SN-DC-A'), (990603, 'EP-B', 'SN-EP-B'), (990604, 'DC-B', 'SN-DC-B')",
      """insert into mat_divers_situations (id, codesite, typesite, libellesite, datesituation) values
         (990601, 990501, 7, 'PT-A', '2020-01-01'), (990602, 990601, 8, 'EP-A', '2020-01-01'),
         (990603, 990502, 7, 'PT-B', '2020-01-01'), (990604, 990603, 8, 'EP-B', '2020-01-01')""",
      "insert into mat_comptages (codeinstallation, type, coefflecture) values (990602, 1, 1), (990604, 1, 2)",
      "insert into mat_chroniques (idmateriel, typemesure, datemesure, mesure) values (990602, 2, '2023-06-01', 120), (990604, 2, '2023-06-01', 250)",
      "insert into agri_compta_services (idservice, datedebut, codeproduit) values (990001, '2024-01-01', 'P1')",
      "insert into agri_exploitations_compta (codeexploitation, idservice) values (990301, 990001), (990302, 990001)",
      "insert into agri_exploitations_compta_variables (codeexploitation, idservice, datecalcul, quantite) values (990301, 990001, '2024-01-15 00:00:00', 5), (990302, 990001, '2024-01-15 00:00:00', 7)"
    )
  }
}
