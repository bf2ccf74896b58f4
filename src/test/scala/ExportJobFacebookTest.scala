/*
 * Drives ExportJobController directly. A job on EXPORT_JOB_FACEBOOK must forward its JSON post
 * unchanged to OutsideHttpServices.posts, while a job on an unknown routing key must post nothing.
 */
import controllers.ExportJobController
import fr.belrabex.outside.OutsideHttpServices
import fr.belrabex.rabbitmq.api.constant.ExportRouting
import fr.belrabex.rabbitmq.domain.JobInput
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class ExportJobFacebookTest {
  @Test def publishesThePostOfTheJobAndDropsOtherKeys(): Unit = {
    val controller = TestApp.instance[ExportJobController]
    val post = Json.obj("message" -> "Campagne 991341 publiee", "link" -> "http://localhost/campagnes/991341")
    controller.execute(ExportRouting.EXPORT_JOB_FACEBOOK, JobInput(991341, Some(post)))
    assertEquals(post, OutsideHttpServices.posts.toArray.last)
    // The post count is taken before the unknown key is sent, so any post from it would show as
    // growth.
    val received = OutsideHttpServices.posts.size
    controller.execute("EXPORT_JOB.UNKNOWN", JobInput(991342, Some(Json.obj("message" -> "ignored"))))
    assertEquals(received, OutsideHttpServices.posts.size)
  }
}
