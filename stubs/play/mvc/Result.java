/* Stand-in for Play's play.mvc.Result, for the Play test only (see Http.java): a status. */
package play.mvc;

public class Result {
  final int status;

  public Result(int status) {
    this.status = status;
  }

  public int status() {
    return status;
  }
}
