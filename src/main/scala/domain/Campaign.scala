/*
 * Converts campaign records between database rows and JSON. The Anorm parser reads columns with
 * French names into Campaign by position. The Play Reads and Writes map the same fields under
 * English keys. The application dates stay plain strings, and only the update date is a Joda
 * DateTime. Two small Reads each pull a single field from a JSON object.
 */
package domain

//Generic
import org.joda.time.DateTime

//Play
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

//Anorm
import anorm._
import anorm.SqlParser._
import anorm.ToStatement._;

/**
 * The id defaults to 0, so a campaign can be built before it has a key. Every other field is
 * optional and is None when its column is NULL or its JSON key is missing.
 */
case class Campaign( 
	id:							    Float = 0,
	requestType:					Option [String],	
	codificationContext:			Option [String], 
	name:							Option [String], 
	beginningApplication:			Option [String], 
	endingApplication:				Option [String], 
	marketRef:						Option [String], 
	comment:						Option [String], 
	contributorCode:				Option [String], 
	contactName:					Option [String], 
	recipientCode:					Option [String], 
	payerCode:						Option [String], 
	supportCode:					Option [String], 
	parameterListCode:				Option [String], 
	campaignType:					Option [Int], 
	authorizedBancarisation:		Option [String], 
	contactCode:					Option [Int], 
	updateLogin:					Option [String], 
	updateDate:						Option [DateTime])

object Campaign {
  
  /**
   * The 19 getters are chained with ~ and taken apart in the same order, then passed to the
   * constructor by position. Swapping two columns of the same type would still compile but fill
   * the wrong fields.
   */
  val parser: RowParser[Campaign] = {
	  // codecampagne is the only column read as a plain Float, so a NULL there makes the row parse
	  // fail.
	  get[Float]("codecampagne") ~
	  get[Option[String]]("typedemande") ~
	  get[Option[String]]("contextecodification") ~
	  get[Option[String]]("libelle") ~
	  get[Option[String]]("datedebutapplication") ~
	  get[Option[String]]("datefinapplication") ~
	  get[Option[String]]("referencemarche") ~
	  get[Option[String]]("commentaire") ~
	  get[Option[String]]("codeintervenant") ~
	  get[Option[String]]("nomcontact") ~
	  get[Option[String]]("codeprestataire") ~
	  get[Option[String]]("codepayeur") ~
	  get[Option[String]]("codesupport") ~
	  get[Option[String]]("codelisteparametres") ~
	  get[Option[Int]]("typecampagne") ~
	  get[Option[String]]("bancarisationautorise") ~
	  get[Option[Int]]("codecontact") ~
	  get[Option[String]]("loginmaj") ~
	  get[Option[DateTime]]("datemaj") map {
			// Each name is bound left to right from the ~ chain, so the list must follow the
			// getter order above.
			case 
				id ~ 
				requestType ~ 
				codificationContext ~ 
				name ~ 
				beginningApplication ~ 
				endingApplication ~ 
				marketRef ~ 
				comment ~ 
				contributorCode ~ 
				contactName ~ 
				recipientCode ~ 
				payerCode ~ 
				supportCode ~ 
				parameterListCode ~ 
				campaignType ~ 
				authorizedBancarisation ~ 
				contactCode ~ 
				updateLogin ~ 
				updateDate => Campaign (
					id, 
					requestType, 
					codificationContext,
					name,
					beginningApplication,
					endingApplication,
					marketRef,
					comment,
					contributorCode,
					contactName ,
					recipientCode ,
					payerCode ,
					supportCode ,
					parameterListCode ,
					campaignType ,
					authorizedBancarisation ,
					contactCode ,
					updateLogin,
					updateDate
				)
		}
	}
  
	/**
	 * Reads only the "id" key as a Double and ignores the rest, so {"id": 12} gives 12.0.
	 */
	val qualitometerCampaignsReads: Reads[Double] = (__ \ "id").read[Double]
	/**
	 * This Reads requires campaignType: a missing key gives a JsError, while campaignReads would
	 * give None.
	 */
	val typeCampaignReads: Reads[Int] = (__ \ "campaignType").read[Int]
  
	/**
	 * Only id is required here. readNullable gives None when a key is missing or null, and the
	 * combined values go to Campaign.apply in field order.
	 */
	implicit val campaignReads: Reads[Campaign] = (
		(__ \ "id").read[Float] and
		(__ \ "requestType").readNullable[String] and
		(__ \ "codificationContext").readNullable[String] and
		(__ \ "name").readNullable[String] and
		(__ \ "beginningApplication").readNullable[String] and 
		(__ \ "endingApplication").readNullable[String] and 
		(__ \ "marketRef").readNullable[String] and 
		(__ \ "comment").readNullable[String] and 
		(__ \ "contributorCode").readNullable[String] and 
		(__ \ "contactName").readNullable[String] and 
		(__ \ "recipientCode").readNullable[String] and 
		(__ \ "payerCode").readNullable[String] and 
		(__ \ "supportCode").readNullable[String] and 
		(__ \ "parameterListCode").readNullable[String] and 
		(__ \ "campaignType").readNullable[Int] and 
		(__ \ "authorizedBancarisation").readNullable[String] and 
		(__ \ "contactCode").readNullable[Int] and 
		(__ \ "updateLogin").readNullable[String] and 
		(__ \ "updateDate").readNullable[DateTime]
	)(Campaign.apply _)
	
	/**
	 * writeNullable leaves out the key when a value is None instead of writing null, so reading
	 * the output with campaignReads gives back None.
	 */
	implicit val campaignWrites: Writes[Campaign] = (
		(__ \ "id").write[Float] and
		(__ \ "requestType").writeNullable[String] and
		(__ \ "codificationContext").writeNullable[String] and
		(__ \ "name").writeNullable[String] and
		(__ \ "beginningApplication").writeNullable[String] and 
		(__ \ "endingApplication").writeNullable[String] and 
		(__ \ "marketRef").writeNullable[String] and 
		(__ \ "comment").writeNullable[String] and 
		(__ \ "contributorCode").writeNullable[String] and 
		(__ \ "contactName").writeNullable[String] and 
		(__ \ "recipientCode").writeNullable[String] and 
		(__ \ "payerCode").writeNullable[String] and 
		(__ \ "supportCode").writeNullable[String] and 
		(__ \ "parameterListCode").writeNullable[String] and 
		(__ \ "campaignType").writeNullable[Int] and 
		(__ \ "authorizedBancarisation").writeNullable[String] and 
		(__ \ "contactCode").writeNullable[Int] and 
		(__ \ "updateLogin").writeNullable[String] and 
		(__ \ "updateDate").writeNullable[DateTime]
	)(unlift(Campaign.unapply))
}
