/*
 * Names four storage scopes, each tied to a URI-style protocol prefix; match tells whether a path
 * belongs to a scope.
 */
package fox.core.resource.scope;

public enum Scope {

    LocalScope("local://"), // 内部-固定路径
    LocalCacheScope("localCache://"), // 内部-可变路径
    LocalExtScope("localExt://"), // 外部-固定路径
    LocalExtCacheScope("localExtCache://"), // 外部-可变路径
    ;

    private final String protocol;

    Scope(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean match(String path) {
        if (path == null)
            return false;
        return path.startsWith(protocol);
    }

}
