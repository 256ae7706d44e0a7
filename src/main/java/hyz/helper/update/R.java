package hyz.helper.update;

public final class R {}
