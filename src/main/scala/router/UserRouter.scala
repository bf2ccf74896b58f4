package router

import javax.inject.Inject

import controllers.UserController
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

/** The HTTP routes of UserController (the routes file compiler is not part of the build). */
class UserRouter @Inject()(userController: UserController) extends SimpleRouter {

  override def routes: Routes = {
    case GET(p"/user/login") => userController.login
    case GET(p"/user/check") => userController.check
    case GET(p"/user/logout") => userController.logout
    case POST(p"/user/reset") => userController.reset
    case POST(p"/user/initPassword") => userController.initPassword
    case POST(p"/user/updatePassword") => userController.updatePassword
  }

}
