package queue

import java.util.concurrent.ConcurrentLinkedQueue

// Start times of open events, oldest first.
class EventQueue : ConcurrentLinkedQueue<Long>()
