package controllers

import javax.inject.Inject

import fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage.{InstallationUsageProvisional, InstallationUsageProvisionalDao}
import fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor.{UpdatedContributorDao, UpdatedContributorWithLinks}
import fr.belrabex.daeau.agri_mobile.links.declaration.volume.DeclarationVolumes
import fr.belrabex.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.belrabex.daeau.agri_mobile.survey.domain.Input.DeclarationIdCommentInput
import fr.belrabex.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

class DeclarationController @Inject()(
    declarationDao: DeclarationDao,
    updatedContributorDao: UpdatedContributorDao,
    usageProvisionalDao: InstallationUsageProvisionalDao,
    logUtil: LogUtil
) {

  /**
    * Take a json with an id in input to extract from database the declaration
    * that have the same id.
    * @param message : json message containing the id
    * @return : json to return (serialisation of the declaration)
    */
  def getDeclarationById(message: JsValue) : String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      id => {
        declarationDao.getDeclaration(id) match {
          case Some(declaration) => Json.toJson(declaration).toString()
          case None =>
            ErrorUtil.getJsonError(logUtil, "Can't find declaration.", 404, "INFO")
        }
      }
    )
  }

  /**
    * Take a json with a user and an id in input to extract from database the declaration
    * that is linked to the exploitation that have the same id.
    * @param message : json message containing the user and the id
    * @return : json to return (serialisation of the declaration)
    */
  def getDeclarationFromIdExploitation(message: JsValue) : String = {
    message.validate[(String, Int)](CommonReadUtil.idAndUserReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      valuesRead => {
        val (user, idExploitation) = valuesRead
        declarationDao.getDeclarationByIdExploitation(idExploitation, user) match {
          case Some(declaration) => Json.toJson(declaration).toString()
          case None =>
            ErrorUtil.getJsonError(logUtil, "Can't find declaration.", 404, "INFO")
        }
      }
    )
  }

  /**
    * Take a json with an id in input to extract from database the last declaration with its stats
    * that is linked to the exploitation that have the same id.
    * @param message : json message containing the id
    * @return : json to return (serialisation of the declaration with stats and volumes)
    */
  def getLastDeclarationFromIdExploitation(message: JsValue) : String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      idExploitation => {
        declarationDao.getLastDeclarationWithStats(idExploitation) match {
          case Some(declaration) => Json.toJson(declaration).toString()
          case None =>
            ErrorUtil.getJsonError(logUtil, "Can't find declaration.", 404, "INFO")
        }
      }
    )
  }

  /**
    * Take a json with an id in input to extract from database the declarations with their stats
    * that are linked to the exploitation that have the same id.
    * @param message : json message containing the id
    * @return : json to return (serialisation of a list of declarations with stats and volumes)
    */
  def getDeclarationsWithStatsFromIdExploitation(message: JsValue) : String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path.", 400),
      idExploitation => {

        Json.toJson(declarationDao.getExploitationDeclarationsWithStats(idExploitation)).toString()
      }
    )
  }

  val dataWithUser: Reads[(String, DeclarationWithLinks)] = (
    (JsPath \ "user").read[String] and
    (JsPath \ "declaration").read[DeclarationWithLinks]
    ).tupled

  /**
    * Take a json in request to update an existing declaration thanks to it's id and idExploitation.
    * @param message : request containing the user and the declaration to update (Worst case : containing an id
   *                  that doesn't exists in the database).
    * @return : returned json look like that : `{ "update": int, "insert": int, "delete": int }`
    */
  def updateDeclaration(message : JsValue) : String = {
    message.validate[(String, DeclarationWithLinks)](dataWithUser).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate declaration object from json input : $error"),
      declarationRead => {
        val (user, declaration) = declarationRead

        declarationDao.getDeclaration(declaration.idDeclaration) match {
          case None =>
            ErrorUtil.getJsonError(logUtil, "Can't find declaration.", 404, "INFO")
          case Some(_) if declaration.idExploitation.isEmpty =>
            ErrorUtil.getJsonError(logUtil, "Can't update a declaration without its exploitation id.")
          case Some(_) =>
            Json.obj(
              "update" -> declarationDao.updateDeclarationWithLinks(declaration.idExploitation.get, user, declaration),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
        }
      }
    )
  }

  /**
    * Take a json in input with a survey id to extract from database all
    * updated contributors linked to the survey that have the same id.
    * @param message : json message containing the survey id
    * @return : json to return (serialisation of a list of updated contributors)
    */
  def getUpdatedContributors(message : JsValue) : String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id survey from path.", 400),
      idSurvey => {
        Json.toJson(updatedContributorDao.getUpdatedContributors(idSurvey)).toString()
      }
    )
  }

  /**
    * Take a json in request to update a declaration contributor thanks to it's id.
    * @param message : request containing the contributor to update (Worst case : containing an id that doesn't
    *                  exists in the database).
    * @return : returned json is the number returned by the update
    */
  def updateUpdatedContributor(message : JsValue) : String = {
    message.validate[UpdatedContributorWithLinks].fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate updated contributor object from json input : $error", 400),
      contributor => {
        Json.toJson(updatedContributorDao.updateUpdatedContributor(contributor)).toString()
      }
    )
  }

  val updatedContributors: Reads[Seq[UpdatedContributorWithLinks]] =
    (JsPath \ "contributors").read[Seq[UpdatedContributorWithLinks]]

  /**
    * Take a json in request to update declaration contributors thanks to it's id.
    * @param message : request containing the contributors to update
    *                (Worst case : containing an id that doesn't exists in the database).
    * @return : returned json is the number returned by the update
    */
  def updateUpdatedContributors(message : JsValue) : String = {
    message.validate[Seq[UpdatedContributorWithLinks]](updatedContributors).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate id survey or updated contributors object from json input : $error", 400),
      contributors => {
        Json.toJson(updatedContributorDao.updateUpdatedContributors(contributors)).toString()
      }
    )
  }

  val calculationData: Reads[(Int, InstallationUsageProvisional)] = (
    (JsPath \ "uge").read[Int] and
      (JsPath \ "usage").read[InstallationUsageProvisional]
    ).tupled

  /**
    * Take a json in request to get the calculated volume of a usage.
    * @param message : request containing the uge and the usage to calculate the volume of
    * @return : returned json is the calculated volume, or null if there is none
    */
  def getCalculatedVolume(message : JsValue) : String = {
    message.validate[(Int, InstallationUsageProvisional)](calculationData).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate calculation data from json input : $error", 400),
      read => {
        val (uge, usage) = read

        Json.toJson(usageProvisionalDao.getCalculatedVolume(usage, uge)).toString()
      }
    )
  }

  val declarationIdsAndVolumes: Reads[(Seq[DeclarationIdCommentInput], Seq[DeclarationVolumes], Long, String)] = (
    (JsPath \ "declarationIds").read[Seq[DeclarationIdCommentInput]] and
      (JsPath \ "declarationVolumes").read[Seq[DeclarationVolumes]] and
      (JsPath \ "idSurvey").read[Long] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
    * Take a json in request to validate a list of declarations.
    * @param message : request containing the declarations to validate (Worst case : containing an id that doesn't
    *                  exists in the database).
    * @return : returned json look like that : `{ "update": int, "insert": int, "delete": int }`
    */
  def validateDeclarations(message : JsValue) : String = {
    message.validate[(Seq[DeclarationIdCommentInput], Seq[DeclarationVolumes], Long, String)](declarationIdsAndVolumes).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate calculation data from json input : $error", 400),
      read => {
        val (declarationIds, declarationVolumes, idSurvey, login) = read

        Json.obj(
          "update" -> declarationDao.validateDeclarations(declarationIds, declarationVolumes, idSurvey, login),
          "insert" -> 0,
          "delete" -> 0
        ).toString()
      }
    )
  }

}
