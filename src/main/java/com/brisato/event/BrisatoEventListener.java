package com.brisato.event;

/**
 * The types returned here decide which dispatched events reach handleEvent.
 */
public interface BrisatoEventListener {
    /**
     * 接收的事件类型，和{@link BrisatoEventManager}事件管理类中的事件标识定义一致
     * @return 监听的事件类型
     */
    public String[] receivedEventTypes();
    /**
     * 设置等待处理的事件
     * @param event 等待处理的事件
     */
    public void handleEvent(BrisatoEvent event);
}
