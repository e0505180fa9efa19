package go.garledor.gojni;

public final class R {
  private R() {
  }
}
