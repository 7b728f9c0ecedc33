/*
 * Runs a background receive loop for a two-player game over a stream connection and writes
 * fixed-layout messages to the same output stream. start stores the streams on the registered
 * instance and launches run on a new thread. run reads an int frame, checks it against a GameState
 * counter chosen by game.state and game.role, reads any payload, calls game.finishTurn and then
 * blocks in waitForReply until readEnabled is set and notifyWaiter is called. A frame of -1
 * triggers resendLast, and a mismatched frame has its payload skipped and is answered with
 * sendCode(-1). A gap of over 2000 ms or any exception resets the game to state 1 and closes the
 * server.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.StreamConnection;

/**
 * 消息监听线程类
 * 负责网络消息的接收和处理，运行在独立线程中
 * 实现Runnable接口
 */
public final class MessageThread implements Runnable {

  // 游戏状态引用，用于访问游戏数据和方法
  public GameState game;

  // 单例模式实例
  private static MessageThread instance;

  // 网络通信流
  public DataInputStream input;      // 数据输入流

  public DataOutputStream output;    // 数据输出流

  public StreamConnection connection; // 流连接对象

  // 线程相关
  public Thread thread;              // 监听线程

  // 线程控制标志
  public static volatile boolean readEnabled = false;  // 读取使能标志
  /**
   * Static and shared by every instance: the timeout and exception paths set it so run exits, and
   * each new constructor clears it again.
   */
  public static volatile boolean stopped = false;      // 停止标志

  // 构造函数，保存游戏引用并登记为单例实例
  public MessageThread(GameState game)
  {
    this.game = game;
    // Clearing the stop flag here lets a new receive loop run after an earlier one was stopped.
    MessageThread.stopped = false;
    // The last constructed instance becomes the one getInstance returns and start configures, even
    // when it was built directly rather than through getInstance.
    MessageThread.instance = this;
  }

  // 单例模式 - 线程安全的获取实例方法
  public synchronized static MessageThread getInstance()
  {
    // Creates the instance lazily with the GameState singleton; the method is synchronized on the
    // class, so two first callers cannot build two instances.
    if(MessageThread.instance == null)
    {
      MessageThread.instance = new MessageThread(GameState.getInstance());

    }
    return MessageThread.instance;
  }

  // 启动消息处理线程
  public final void start(DataInputStream netInput, DataOutputStream netOutput, StreamConnection netConnection)
  {
    // Assigns to the registered instance, not to this; the thread below also runs that instance,
    // while the Thread object is kept in this.thread.
    MessageThread.instance.input = netInput;
    MessageThread.instance.output = netOutput;
    MessageThread.instance.connection = netConnection;
    thread = new Thread(MessageThread.instance);
    thread.start();
  }

  /**
   * Writes 8 bytes: a 4-byte frame and two 2-byte coordinates, the layout that state 9 in run
   * reads (and skips 4 bytes of on a mismatch). Write failures are ignored.
   */
  public final void sendPosition(int frame, short x, short y)  // 发送位置信息
  {
    try
    {
      output.writeInt(frame);
      output.writeShort(x);
      output.writeShort(y);
      output.flush();
    }
    catch (Exception e) {}
  }

  /**
   * Writes one 4-byte int; run treats an incoming -1 as a request to resend the last message.
   */
  public final void sendCode(int code)  // 发送代码信息
  {
    try
    {
      output.writeInt(code);
      output.flush();
    }
    catch (Exception e) {}
  }

  /**
   * flag is written first, then board row by row. Every row is assumed to be as long as row 0.
   */
  public final void sendBoard(int[][] board, int[] counts, int flag)  // 发送棋盘和数组信息
  {
    try
    {
      output.writeInt(flag);

      // The flag goes out where run reads the frame. For example, a 10x10 board and 5 counts give
      // (1 + 100 + 5) * 4 = 424 bytes.
      for(int i = 0; i < board.length; i++)  // 发送二维数组
      {
        for(int j = 0; j < board[0].length; j++)
        {
          output.writeInt(board[i][j]);
        }
      }

      for(int i = 0; i < counts.length; i++)  // 发送一维数组
      {
        output.writeInt(counts[i]);
      }

      output.flush();
    }
    catch (Exception e) {System.out.println("sendMessenger error");}
  }

  /**
   * Writes 10 bytes: frame plus three shorts, matching state 26 in run, which reads three shorts
   * or skips 6 bytes.
   */
  public final void sendTriple(int flag, short x, short y, short target)  // 发送三元组信息
  {
    try
    {
      output.writeInt(flag);
      output.writeShort(x);
      output.writeShort(y);
      output.writeShort(target);
      output.flush();
    }
    catch (Exception e) {}
  }

  /**
   * Each message is handled completely, including its payload, before the next readInt, so the
   * stream stays aligned on frame boundaries.
   */
  public final void run()   // 线程主循环，负责监听和处理网络消息
  {
    try
    {
      while(stopped == false)
      {
        // While readEnabled is false the loop keeps spinning without reading; yield gives other
        // threads a turn between checks.
        Thread.yield();

        if(readEnabled)   // 如果读取功能启用
        {
          int frame;

          // readInt blocks until four bytes arrive; end of stream or a closed connection throws,
          // which ends the loop through the catch block.
          if((frame = input.readInt()) == -1) // 读取消息帧号，-1表示需要重发
          {
            resendLast();
          }
          else // 根据不同的游戏状态处理消息
          {
            // State 11 accepts a frame equal to pendingCode for either role and asks for a resend
            // otherwise. This message carries no payload.
            if(game.state == 11)
            {
              if(game.role == 1)
              {
                if(game.pendingCode == frame)
                {
                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  sendCode(-1);
                }
              }
              else if(game.role == 2)
              {
                if(game.pendingCode == frame)
                {
                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  sendCode(-1);
                }
              }
            }
            else if(game.state == 5)
            {
              // States 5, 12 and 23 compare against replyCode; a mismatch is dropped without
              // asking for a resend.
              if(game.replyCode == frame)
              {
                game.finishTurn();

                waitForReply();
              }
            }
            else if(game.state == 12)
            {
              if(game.replyCode == frame)
              {
                game.finishTurn();

                waitForReply();
              }
            }
            else if(game.state == 23)
            {
              if(game.replyCode == frame)
              {
                game.finishTurn();

                waitForReply();
              }
            }
            else if(game.state == 13)
            {
              // State 13 compares against waitCode, and a mismatch is likewise dropped without
              // reply.
              if(game.waitCode == frame)
              {
                game.finishTurn();

                waitForReply();
              }
            }
            else if(game.state == 26)
            {
              if(game.role == 1)
              {
                if(game.sequence == frame)
                {
                  // Extra shorts are read only after the frame matches. A mismatch skips them.
                  game.player1.posX = input.readShort();
                  game.player1.posY = input.readShort();
                  game.targetX = input.readShort();

                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  // Skipping the 6 payload bytes (three shorts) keeps the next readInt on the
                  // start of the next message.
                  input.readFully(new byte[6]);
                  sendCode(-1);
                }
              }
              else if(game.role == 2)
              {
                if(game.sequence == frame)
                {
                  game.player2.posX = input.readShort();
                  game.player2.posY = input.readShort();
                  game.targetY = input.readShort();

                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  input.readFully(new byte[6]);
                  sendCode(-1);
                }
              }
            }
            else if(game.state == 9)
            {
              if(game.role == 1)
              {
                // State 9 expects the frame after the local one; with game.frame at 7, only frame
                // 8 is accepted.
                if(game.frame + 1 == frame)
                {
                  game.player1.posX = input.readShort();
                  game.player1.posY = input.readShort();

                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  // Skips the two 2-byte coordinates that follow a rejected frame.
                  input.readFully(new byte[4]);
                  sendCode(-1);
                }
              }
              else if(game.role == 2)
              {
                if(game.frame + 1 == frame)
                {
                  game.player2.posX = input.readShort();
                  game.player2.posY = input.readShort();

                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  input.readFully(new byte[4]);
                  sendCode(-1);
                }
              }
            }
            else if(game.state == 1)
            {
              if(game.role == 1)
              {
                // State 1 expects sendSeq + 1 and reads no payload.
                if(game.sendSeq + 1 == frame)
                {
                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  sendCode(-1);
                }
              }
              else if(game.role == 2)
              {
                if(game.sendSeq + 1 == frame)
                {
                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  sendCode(-1);
                }
              }
            }
            else if(game.state == 10)   // 接收对方的棋盘数据
            {
              // Role 1 fills boardB and role 2 fills boardA, and both loops take their dimensions
              // from boardA, so boardB must be at least that large.
              if(game.role == 1)
              {
                if(game.recvSeq + 1 == frame)
                {
                  for(int i = 0; i < game.boardA.length; i++)
                  {
                    for(int j = 0; j < game.boardA[0].length; j++)
                    {
                      game.boardB[i][j] = input.readInt();
                    }
                  }

                  // Exactly 5 count values follow the board. This must match the length of counts
                  // in sendBoard on the peer.
                  for(int i = 0; i < 5; i++)
                  {
                    GameState.countsA[i] = input.readInt();
                  }

                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  // Skips the whole rejected board message; for a 10x10 board that is (100 + 5) *
                  // 4 = 420 bytes.
                  input.readFully(new byte[(game.boardA.length * game.boardA[0].length + 5) * 4]);
                  sendCode(-1);
                }
              }
              else if(game.role == 2)
              {
                if(game.recvSeq + 1 == frame)
                {
                  for(int i = 0; i < game.boardA.length; i++)
                  {
                    for(int j = 0; j < game.boardA[0].length; j++)
                    {
                      game.boardA[i][j] = input.readInt();
                    }
                  }

                  for(int i = 0; i < 5; i++)
                  {
                    GameState.countsB[i] = input.readInt();
                  }

                  game.finishTurn();

                  waitForReply();
                }
                else
                {
                  input.readFully(new byte[(game.boardA.length * game.boardA[0].length + 5) * 4]);
                  sendCode(-1);
                }
              }
            }
          }

          int currentTime;
          // Checked only after a message has been handled, because readInt blocks. With
          // lastMessageTime 10000, a time of 12001 disconnects unless paused or in state 5 or 12.
          if((currentTime = (int)System.currentTimeMillis()) - game.lastMessageTime > 2000 && game.paused == false && game.state != 5 && game.state != 12)
          {
            System.out.println("失去连接");

            System.out.println("time = " + currentTime);

            // Setting stopped makes this the last pass of the loop; the game state is then reset
            // to 1, role 0, and the match and server connections are cleared.
            MessageThread.stopped = true;
            game.sending = false;
            game.receiving = false;
            game.connected = false;
            game.sendSeq = 0;
            game.pendingState = 0;

            game.setState(1);
            game.role = 0;
            game.finishTurn();
            game.match.reset();
            game.server.closeAll();
          }
        }
      }
    }
    catch(Exception e)  // 异常处理，清理资源并返回主菜单
    {
    	// Same reset as the timeout path, plus clearing error counters and message; readEnabled is
    	// cleared so a later loop waits until reading is enabled again.
    	MessageThread.stopped = true;
      game.sending = false;
      game.receiving = false;
      game.connected = false;
      game.sendSeq = 0;
      game.pendingState = 0;

      game.setState(1);
      game.role = 0;
      game.finishTurn();
      game.match.reset();
      game.server.closeAll();
      game.errorCount = 0;
      game.errorCode = 0;
      game.message = "";
      game.retryCount = 0;
      MessageThread.readEnabled = false;
    }
  }

  /**
   * Resends the message for the current state, and the two roles send different counters; in state
   * 1, role 1 sends sendSeq + 1 while role 2 sends sendSeq. Only states 1, 2, 9 and 11 send
   * anything, and state 10 sends nothing for either role.
   */
  private void resendLast()  // 重发上一条消息的函数
  {
    System.out.println("reSendMessege run");

    System.out.println("chooseFrame = " + game.frame);

    if(game.state == 1)
    {
      if(game.role == 1)
      {
        sendCode(game.sendSeq + 1);
      }
      else if(game.role == 2)
      {
        sendCode(game.sendSeq);
      }
    }
    else if(game.state == 9)
    {
      if(game.role == 1)
      {
        game.repaint();

        // Role 1 sends player2's position under game.frame, while role 2 sends player1's under
        // game.frame + 1, the frame that role 1's state 9 check accepts.
        sendPosition(game.frame, game.player2.posX, game.player2.posY);
      }
      else if(game.role == 2)
      {
        sendPosition(game.frame + 1, game.player1.posX, game.player1.posY);
      }
    }
    else if(game.state == 10)
    {
      if(game.role == 1)
      {
      }
    }
    else if(game.state == 11)
    {
      if(game.role == 1)
      {
        sendCode(game.pendingCode);
      }
      else if(game.role == 2)
      {
        sendCode(game.pendingCode - 1);
      }
    }
    else if(game.state == 2)
    {
      if(game.role == 1)
      {
        // State 2 resends a position-style message built from the sequence counter, one lower for
        // role 2.
        sendPosition(game.sequence, (short)game.posA, game.targetY);
      }
      else if(game.role == 2)
      {
        sendPosition(game.sequence - 1, (short)game.posB, game.targetX);
      }
    }
  }

  /**
   * Wakes the receive thread blocked in waitForReply. readEnabled must already be true, or the
   * woken thread waits again.
   */
  public final void notifyWaiter()  // 唤醒等待的线程
  {
    synchronized(this)
    {
      notify();
    }
  }

  private void waitForReply()  // 等待回复消息
  {
    // game.finishTurn has disabled reading before handing the turn back; it stays disabled until
    // another thread turns it back on and wakes this one.
    synchronized(this)
    {
      try
      {
        // Blocks the receive thread until reading is enabled and notifyWaiter calls notify on this
        // same object. Reading enabled before this wait is not waited for, so no notify is lost.
        while(!readEnabled)
        {
          wait();
        }
      }
      catch(java.lang.InterruptedException e)
      {
        // An interrupt ends the wait even with reading still disabled; run then keeps looping and
        // spins until readEnabled is set.
        System.out.println("wait error");
      }
    }
  }

  /**
   * Only drops references: the streams and the connection are not closed here, and the next
   * getInstance call builds a new instance.
   */
  public final void clearStreams()  // 释放网络流、连接和单例实例的引用
  {
    if(input != null)
    {
      input = null;
    }

    if(output != null)
    {
      output = null;
    }

    if(connection != null)
    {
      connection = null;
    }

    if(MessageThread.instance != null)
    {
      MessageThread.instance = null;
    }
  }
}
