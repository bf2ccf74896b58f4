/*
 * Handles JSON request messages about surveys, returning each answer as a JSON string rather than
 * an HTTP result. Nearly every method follows the same path: it validates the incoming JsValue
 * against a Reads, and on failure returns ErrorUtil.getJsonError carrying the validation error. On
 * success it hands the decoded values to surveyDao, surveyParamsDao or surveyDataDao and
 * serializes what comes back. The Reads declared as vals between methods each serve the method
 * that follows them. The one exception to delegation is the full declaration export, which queries
 * the injected Database itself with Anorm. No mutable state is held; every call stands alone.
 */
package controllers

import javax.inject.Inject

import anorm._
import dao.SurveyDataDao
import domain.DeclarationExportFull
import domain.survey._
import fr.belrabex.daeau.agri_mobile.links.survey.parameters.{SurveyParam, SurveyParamsDao}
import fr.belrabex.daeau.agri_mobile.survey.domain._
import fr.belrabex.daeau.agri_mobile.survey.itf.SurveyDao
import fr.belrabex.daeau.agri_mobile.survey.model.Survey
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil._
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.json.JodaReads._

/**
 * Every constructor parameter is in the implicit list, so the Database, the DAOs and LogUtil are
 * all also available wherever an implicit of their type is required inside this class.
 */
class SurveyController @Inject()(implicit database: Database,
                                 surveyDao: SurveyDao,
																 surveyParamsDao: SurveyParamsDao,
																 surveyDataDao: SurveyDataDao,
																 logUtil: LogUtil) {

	/**
		* Get a survey with Accessibilities
		* @param message containing id :
		*                { "id": 15 }
		* @return
		*         200 : { "id": 15, "name": "Survey", "year": 2018, "type": "ENREGISTREMENT"... }
		*         404 : { "error": "Can't find survey." }
		*/
	def getSurvey(message: JsValue): String = {
		// idReads comes from the CommonReadUtil wildcard import. The left branch of fold receives
		// the JsError and the right branch receives the decoded id, so the DAO is called only when
		// validation succeeds.
		message.validate(idReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't validate id from path : " + error
			),
			id => surveyDao.getSurvey(id) match {
				// The format is passed explicitly, so the survey is written through
				// SurveyWithLinks.format rather than any implicit Writes found in scope.
				case Some(survey) => Json.toJson(survey)(SurveyWithLinks.format).toString()
				// Any result other than Some, meaning no survey for this id, gives a 404 error
				// string instead of a survey.
				case _ => ErrorUtil.getJsonError(logUtil, "Can't find survey.", 404)
			}
		)
	}

	/**
		* Duplicate a survey
		* @param message containing params to duplicate :
		  *                { "idToDuplicate": 15, "name": "Survey", "yearSurvey": 2018, "typeSurvey": "ENREGISTREMENT", ... }
		* @return
		*         200 : { "newIdSurvey": 8451, "insert": 1 }
		*         404 : { "error": "Can't find survey." }
		*/
	def duplicateSurvey(message: JsValue): String = {
		// validate[SurveyDuplicateParams] needs an implicit Reads for that type in scope, supplied
		// by the imported domain packages; a missing or mistyped field ends in the error branch.
		message.validate[SurveyDuplicateParams].fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't validate duplicate params from path : " + error
			),
			params => {
				// The pair holds the new survey id in _1 and an inserted count in _2, as the JSON
				// below writes them under newIdSurvey and insert.
				val duplicate : (Long, Long) = surveyDao.duplicateSurvey(params)
				// A count of zero or less is reported as a 404 "Can't find survey." and the id in
				// _1 is dropped. For example (8451, 1) gives {"newIdSurvey":8451,"insert":1},
				// while (0, 0) gives the error.
				if (duplicate._2 > 0) {
					Json.obj(
						"newIdSurvey" -> duplicate._1,
						"insert" -> duplicate._2
					).toString()
				} else {
					ErrorUtil.getJsonError(logUtil, "Can't find survey.", 404)
				}
			}
		)
	}

  // The message is ignored, so every call returns the full list from the DAO, written as a JSON
  // array through Survey.writer.
  def getSurveys(message: JsValue): String = {
    Json.toJson(surveyDao.getSurveys)(Writes.traversableWrites(Survey.writer)).toString
  }


	def getSurveysWithStats(message: JsValue): String = {
		// The message is not read. Each survey is serialized with its stats through
		// SurveyWithStats.writer.
		Json.toJson(surveyDao.getSurveysWithStats)(Writes.traversableWrites(SurveyWithStats.writer)).toString
	}

	// Filling the builtin read used to update a Survey
	val surveyWithUserAndId: Reads[Tuple3[String, Int, SurveyWithLinks]] = (
		(JsPath \ "user").read[String] and
			(JsPath \ "id").read[Int] and
			(JsPath \ "survey").read[SurveyWithLinks](SurveyWithLinks.format)
		).tupled

	/**
	 * Update a survey
	 * @param message containing user, id and data
	  *                { "user": "user", "id": 35, "survey": { "idsurvey": 15, "name": "Survey", "year": 2018, "type": "ENREGISTREMENT"... } }
	 * @return
	 *          200 : { "update": 1 }
	 */
	def updateSurvey(message: JsValue): String = {
		// All three fields are required: a missing user, a non-integer id or a survey that
		// SurveyWithLinks.format cannot read sends the whole message to the error branch.
		message.validate(surveyWithUserAndId).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't validate objects from path : " + error
			),
			surveyRead => {
				// Tuple order follows the Reads: user, then id, then survey.
				val(user, id, survey) = surveyRead
				// An id of -1 selects deletion. The survey to delete is then identified by
				// survey.idSurvey from the body, and None is passed as the new data. For example
				// {"user":"u","id":-1,"survey":{"idsurvey":15,...}} calls updateSurvey(15, "u",
				// None) and reports the count under delete. Any other id is an update of that id,
				// reported under update. Both branches always return all three keys, with 0 for
				// the ones not applied.
				if (id == -1) {
					// Case delete
					Json.obj(
						"update" -> 0,
						"insert" -> 0,
						"delete" -> surveyDao.updateSurvey(survey.idSurvey, user, None)
					).toString
				} else {
					// Case create / update
					Json.obj(
						"update" -> surveyDao.updateSurvey(id, user, Some(survey)),
						"insert" -> 0,
						"delete" -> 0
					).toString
				}
			}
		)
	}

	/**
	 * Requires user, id and a params array. read[Seq[SurveyParam]] needs an implicit
	 * Reads[SurveyParam] in scope, and a single unreadable element fails the whole message.
	 */
	val paramsRead: Reads[Tuple3[String, Int, Seq[SurveyParam]]] = (
		(JsPath \ "user").read[String] and
			(JsPath \ "id").read[Int] and
			(JsPath \ "params").read[Seq[SurveyParam]]
	).tupled

	/**
	 * Update survey params
	 * @param message containing user, survey id and params
	 *                { "user": "user", "id": 2, "params": [ { "unitprice": 0.15, "fixedCostExpense": 15 ... } ] }
	 * @return
	 *				  200 : { "update": 2 }
	 */
	def updateSurveyParams(message: JsValue): String = {
		message.validate(paramsRead).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't validate params from path : " + error
			),
			read => {
				// The id field is the survey id. The DAO takes its arguments in a different order
				// (idSurvey, params, user) than the tuple holds them.
				val (user, idSurvey, params) = read
				Json.obj(
					"update" -> surveyParamsDao.updateSurveyParams(idSurvey, params, user),
					"insert" -> 0,
					"delete" -> 0
				).toString
			}
		)
	}

	/**
	 * Same shape as surveyWithUserAndId but without an id, because a new survey has none yet.
	 */
	val surveyWithUser: Reads[Tuple2[String, SurveyWithLinks]] = (
		(JsPath \ "user").read[String] and
			(JsPath \ "survey").read[SurveyWithLinks](SurveyWithLinks.format)
	).tupled

	/**
	 * Create survey
	 * @param message containing user and new survey
	 *                { "user": "user", "survey": { "name": "Survey", "year": 2018, "type": "ENREGISTREMENT"... } }
	 * @return
	 *          200 : { "id": 15 }
	 */
	def createSurvey(message: JsValue): String = {
		message.validate(surveyWithUser).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't validate objects from path : " + error
			),
			surveyRead => {
				val(user, newSurvey) = surveyRead
				// The result of createSurvey is returned as the id of the created survey.
				Json.obj("id" -> surveyDao.createSurvey(newSurvey, user)).toString
			}
		)
	}

	/**
	 * Give the admin exploitation to the link between an user and an exploitation
	 * @param message containing user and id exploitation
	 * @return
	 *          200 : { "update": 1 }
	 */
	def changeAdminExploitation(message: JsValue): String = {
		// idAndUserReads from CommonReadUtil decodes to a (user, id) pair, destructured below in
		// that order.
		message.validate(idAndUserReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't validate id and user from json input : " + error
			),
			read => {
				// The user comes first and the exploitation id second, and they are passed to the
				// DAO in that same order.
				val (user, idExploitation) = read
				Json.obj("update" -> surveyDao.changeAdminExploitation(user, idExploitation)).toString
			}
		)
	}

	/**
	 * Remove the admin exploitation to the link between an user and an exploitation
	 * @param message containing user and id exploitation
	 * @return
	 *          200 : { "delete": 1 }
	 */
	def deleteAdminExploitation(message: JsValue): String = {
		// Decodes the same input as changeAdminExploitation, but the DAO result is reported under
		// delete.
		message.validate(idAndUserReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't validate id and user from json input : " + error
			),
			read => {
				val (user, idExploitation) = read
				Json.obj("delete" -> surveyDao.deleteAdminExploitation(user, idExploitation)).toString
			}
		)
	}

	/**
	 * Json.toJson requires an implicit Writes for whatever getSurveyBreakdown returns; the
	 * breakdown is keyed by the single decoded id.
	 */
	def getBreakdownRequirementsSubManagementUnit(message: JsValue) : String = {
		message.validate(idReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't valide id from path : " + error
			),
			id => Json.toJson(surveyDataDao.getSurveyBreakdown(id)).toString()
		)
	}

	/**
	 * idsRead decodes several ids, all forwarded together to getSurveyForecast.
	 */
	def getForecastSurveyDemandBySamplingPoint(message: JsValue) : String = {
		message.validate(idsRead).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't valide ids from path : " + error
			),
			ids => Json.toJson(surveyDataDao.getSurveyForecast(ids)).toString()
		)
	}

	/**
	 * Both idUge and year must be present as integers, or getForecastUGE answers with an error.
	 */
	val idUgeAndYear: Reads[(Int, Int)] = (
		(JsPath \ "idUge").read[Int] and
			(JsPath \ "year").read[Int]
		).tupled

	def getForecastUGE(message: JsValue) : String = {
		message.validate(idUgeAndYear).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't valide iduge and year from path : " + error
			),
			params => {
				// Tuple order follows the Reads: idUge, then year, matching the order of
				// getUgeForecast's parameters.
				val (idUge, year) = params
				Json.toJson(surveyDataDao.getUgeForecast(idUge, year)).toString()
			}
		)
	}


	def getActualUseOnSamplePointSurveys(message: JsValue) : String = {
		message.validate(idReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't valide id from path : " + error
			),
			id => Json.toJson(surveyDataDao.getActualUseSurveys(id)).toString()
		)
	}

	def getActualConsumptionDuringSurveyPhasesSamplingPoint(message: JsValue) : String = {
		message.validate(idReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't valide id from path : " + error
			),
			id => Json.toJson(surveyDataDao.getActualConsumptionSurveys(id)).toString()
		)
	}

	/**
	 * Deletes through surveyDataDao with the id alone and no user. This is separate from the id -1
	 * delete path of updateSurvey.
	 */
	def deleteSurvey(message: JsValue) : String = {
		message.validate(idReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't valide id from path : " + error
			),
			id => Json.obj("delete" ->surveyDataDao.deleteSurvey(id)).toString()
		)
	}

	/**
	 * Builds the export rows directly with SQL instead of through a DAO, then returns them as a
	 * JSON array.
	 */
	def getDataExportFullSurvey(message: JsValue) : String = {
		message.validate(idReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't valide id from path : " + error
			),
			idSurvey => {
				// Inserted into the query with #$, which Anorm splices in as literal SQL text
				// rather than binding as a parameter, so it ends up inside the quotes as ' %'.
				val pourcent: String = " %"

				// withConnection lends a connection for the block only. It is marked implicit
				// because .as below needs one in scope.
				val data: Seq[DeclarationExportFull] = database.withConnection { implicit c =>
					// The first SELECT covers managers whose typestructure is not 1 or is null,
					// with civilite and datenaissance forced to null. The second covers
					// typestructure = 1 and takes the civility from the legal representative
					// contact. Each codification join keeps only rows whose dateDebut/dateFin
					// range contains now(), treating a null bound as open. $idSurvey is a bound
					// parameter. UNION drops duplicate rows, and ordering is by declaration id,
					// datemaj, then datefinactivite. avancement turns the last step into a
					// percentage: derniereetape 3 gives 3*100/5 = 60, then '60 %'. The * parser
					// accepts zero rows, giving an empty array.
					SQL"""select declarations.id, agri_exploitations.datemaj, intervenants.datefinactivite, agri_exploitations.codification, LEX_type_intervenants.libelle typeStructure, null civilite,
					   agri_exploitations.codegestionnaire, intervenants.nom, null datenaissance, rue adresse, complementadresse,intervenants.codecommune, codepostal, communes.nom,
					   intervenants.telephone, intervenants.portable, intervenants.fax, intervenants.email, intervenants.commentaires, siret,
					   PACAGE.codification PACAGE, OCTAGRI_AURA.codification OCTAGRI_AURA, OCTAGRI_LOCAL.codification OCTAGRI_LOCAL, MUSE.codification MUSE, AGENCE.codification AGENCE,
					   (((declarations.derniereetape * 100) / 5) || '#$pourcent') as avancement
					from agri_exploitations
						inner join agri_declarations declarations on (agri_exploitations.codeexploitation=declarations.codeexploitation AND declarations.enqueteid=$idSurvey)
						inner join intervenants on (agri_exploitations.codeGestionnaire=intervenants.codeIntervenant)
						left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure=LEX_type_intervenants.code and LEX_type_intervenants.champ='INTERVENANTS.TYPE_STRUCTURE')
						left join communes on (intervenants.codeCommune=communes.codecommune)
						left join intervenants_codifications PACAGE on (PACAGE.codeintervenant=intervenants.codeintervenant and PACAGE.typecodification='1' and (PACAGE.dateDebut<=now() or PACAGE.dateDebut is null) and (PACAGE.dateFin>=now() or PACAGE.dateFin is null))
						left join intervenants_codifications OCTAGRI_AURA on (OCTAGRI_AURA.codeintervenant=intervenants.codeintervenant and OCTAGRI_AURA.typecodification='2' and (OCTAGRI_AURA.dateDebut<=now() or OCTAGRI_AURA.dateDebut is null) and (OCTAGRI_AURA.dateFin>=now() or OCTAGRI_AURA.dateFin is null))
						left join intervenants_codifications OCTAGRI_LOCAL on (OCTAGRI_LOCAL.codeintervenant=intervenants.codeintervenant and OCTAGRI_LOCAL.typecodification='3' and (OCTAGRI_LOCAL.dateDebut<=now() or OCTAGRI_LOCAL.dateDebut is null) and (OCTAGRI_LOCAL.dateFin>=now() or OCTAGRI_LOCAL.dateFin is null))
						left join intervenants_codifications MUSE on (MUSE.codeintervenant=intervenants.codeintervenant and MUSE.typecodification='4' and (MUSE.dateDebut<=now() or MUSE.dateDebut is null) and (MUSE.dateFin>=now() or MUSE.dateFin is null))
						left join intervenants_codifications AGENCE on (AGENCE.codeintervenant=intervenants.codeintervenant and AGENCE.typecodification='5' and (AGENCE.dateDebut<=now() or AGENCE.dateDebut is null) and (AGENCE.dateFin>=now() or AGENCE.dateFin is null)) where (typestructure<>1 or typestructure is null)
				union
					select declarations.id, agri_exploitations.datemaj, intervenants.datefinactivite, agri_exploitations.codification, LEX_type_intervenants.libelle typeStructure, LEX_Civilites.libelle civilite,
						   agri_exploitations.codegestionnaire, intervenants.nom, datenaissance, rue adresse, intervenants.complementadresse, intervenants.codecommune, intervenants.codepostal, communes.nom,
						   intervenants.telephone, intervenants.portable portable, intervenants.fax, intervenants.email, intervenants.commentaires, siret,
						   PACAGE.codification PACAGE,OCTAGRI_AURA.codification OCTAGRI_AURA, OCTAGRI_LOCAL.codification OCTAGRI_LOCAL, MUSE.codification MUSE, AGENCE.codification AGENCE,
						   (((declarations.derniereetape * 100) / 5) || '#$pourcent') as avancement
					from agri_exploitations
							inner join agri_declarations declarations on (agri_exploitations.codeexploitation=declarations.codeexploitation AND declarations.enqueteid=$idSurvey)
							inner join intervenants on (agri_exploitations.codeGestionnaire=intervenants.codeIntervenant)
							left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure=LEX_type_intervenants.code and LEX_type_intervenants.champ='INTERVENANTS.TYPE_STRUCTURE')
							left join contacts on (intervenants.representantlegal=contacts.codeContact)
							left join codes_sandre LEX_Civilites on (contacts.civilite=LEX_Civilites.code and LEX_Civilites.champ='CONTACTS.CIVILITE')
							left join communes on (intervenants.codeCommune=communes.codecommune)
							left join intervenants_codifications PACAGE on (PACAGE.codeintervenant=intervenants.codeintervenant and PACAGE.typecodification='1' and (PACAGE.dateDebut<=now() or PACAGE.dateDebut is null) and (PACAGE.dateFin>=now() or PACAGE.dateFin is null))
							left join intervenants_codifications OCTAGRI_AURA on (OCTAGRI_AURA.codeintervenant=intervenants.codeintervenant and OCTAGRI_AURA.typecodification='2' and (OCTAGRI_AURA.dateDebut<=now() or OCTAGRI_AURA.dateDebut is null) and (OCTAGRI_AURA.dateFin>=now() or OCTAGRI_AURA.dateFin is null))
							left join intervenants_codifications OCTAGRI_LOCAL on (OCTAGRI_LOCAL.codeintervenant=intervenants.codeintervenant and OCTAGRI_LOCAL.typecodification='3' and (OCTAGRI_LOCAL.dateDebut<=now() or OCTAGRI_LOCAL.dateDebut is null) and (OCTAGRI_LOCAL.dateFin>=now() or OCTAGRI_LOCAL.dateFin is null))
							left join intervenants_codifications MUSE on (MUSE.codeintervenant=intervenants.codeintervenant and MUSE.typecodification='4' and (MUSE.dateDebut<=now() or MUSE.dateDebut is null) and (MUSE.dateFin>=now() or MUSE.dateFin is null))
							left join intervenants_codifications AGENCE on (AGENCE.codeintervenant=intervenants.codeintervenant and AGENCE.typecodification='5' and (AGENCE.dateDebut<=now() or AGENCE.dateDebut is null) and (AGENCE.dateFin>=now() or AGENCE.dateFin is null))
					where typestructure=1
				order by 1,2,3;""".as(DeclarationExportFull.parser.*)
				}
				// Needs an implicit Writes[DeclarationExportFull] in scope to turn each row into a
				// JSON object.
				Json.toJson(data).toString()
			}
		)
	}

	def controlSurveyDeclarations(message: JsValue) : String = {
		// The parameters come from ControlSurveyDeclarationsParameters' implicit Reads. Its
		// forceCheck field is optional.
		message.validate[ControlSurveyDeclarationsParameters].fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't valide idSurvey and idExploitations from path : " + error
			),
			params => {
				// An absent forceCheck is passed to the DAO as false.
				val controlSurveyDeclarations : Seq[DeclarationWarning] = surveyDao.controlSurveyDeclarations(
					params.idSurvey, params.idExploitations, params.year, params.forceCheck.getOrElse(false)
				)
				// The warnings are returned as a JSON array, which is empty when the DAO returns
				// none.
				Json.toJson(controlSurveyDeclarations).toString()
			}
		)
	}
	/**
	 * Forwards the survey id to recalculateVolumesSurvey and reports the DAO's result under
	 * update.
	 */
	def recalculateVolumesPreviSurvey(message: JsValue) : String = {
		message.validate(idReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't valide id : " + error
			),
			idSurvey => Json.obj("update" -> surveyDataDao.recalculateVolumesSurvey(idSurvey)).toString()
		)
	}

	/**
	 * date uses readNullable, so a missing or null date gives None instead of an error. DateTime
	 * decoding relies on the JodaReads import.
	 */
	val idUserDateReads: Reads[(Int, String, Option[DateTime])] = (
		(JsPath \ "id").read[Int] and
			(JsPath \ "user").read[String] and
			(JsPath \ "date").readNullable[DateTime]
		).tupled

	/**
	 * The tuple is passed positionally as id, user and optional date, in the order the Reads
	 * produces them.
	 */
	def validateAuthorizedVolumesSurvey(message: JsValue) : String = {
		message.validate(idUserDateReads).fold(
			error => ErrorUtil.getJsonError(logUtil,
				"Can't validate id : " + error
			),
			result => Json.obj("update" -> surveyDataDao.validateAuthorizedVolumesSurvey(result._1, result._2, result._3)).toString()
		)
	}

	/**
	 * The message is ignored. Every survey is written with its declaration ids through
	 * SurveySummaryWithLinks.writer.
	 */
	def getSummarySurveys(message: JsValue): String = {
    Json.toJson(surveyDao.getSurveyWithDeclarationsIds)(Writes.traversableWrites(SurveySummaryWithLinks.writer)).toString
  }
}
