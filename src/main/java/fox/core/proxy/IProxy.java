package fox.core.proxy;

/**
 * 业务逻辑代理
 */
public interface IProxy {
	// 抽象接口
}
