package model

import anorm.SqlParser._
import anorm.{RowParser, ~}

/**
	* A module of the installation
	* @param module The name of the module
	* @param nbLicence The number of licences of the module
	*/
case class InstallParameter(
	val module: String,
	val nbLicence: Int
)

object InstallParameter {
	implicit val parser: RowParser[InstallParameter] =
		get[String]("module") ~
		get[Int]("nblicence") map {
		case module ~ nbLicence => InstallParameter(module, nbLicence)
	}
}
