package com.obvirio.epaper.paper;

/**
 * <p>互动话题管理器接口
 */
public interface IInteractiveTopicManager {
	
	/**
	 * <p>判断是否已经阅读过话题
	 * @param topicId 话题ID
	 * @return true 已阅过, false 未阅读
	 */
	public boolean hasReadTopic(String topicId);
	
	/**
	 * <p>标识话题为“已阅读”状态
	 * @param topicId 话题ID
	 * @return true 成功, false 失败
	 */
	public boolean readTopic(String topicId);
	
	/**
	 * <p>判断话题是否有未读评论
	 * @param topicId 话题ID
	 * @param commentTime 最新评论时间
	 * @return true 有未读评论, false 无未读评论
	 */
	public boolean hasUnreadComment(String topicId, String commentTime);
}
