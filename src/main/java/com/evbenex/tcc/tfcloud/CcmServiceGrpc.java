/*
 * Defines the client and server bindings for the gRPC service CcmService, which has three calls:
 * unary callHome, server-streaming openCommandStream that yields Command messages, and
 * client-streaming openResponseStream. Each call's MethodDescriptor is built lazily once and
 * shared by the client stubs, the server binding and the service descriptor. Clients get an async,
 * blocking or future stub from a Channel. Servers implement AsyncService or extend
 * CcmServiceImplBase, and bindService routes each incoming call by an integer id through
 * MethodHandlers to the matching service method. Schema suppliers tie the descriptors to the
 * protobuf file descriptor returned by Ccm.getDescriptor().
 */
package com.evbenex.tcc.tfcloud;

import io.grpc.MethodDescriptor;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

/**
 * Static holder for descriptors, stub factories and server binding; it has no instance state.
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class CcmServiceGrpc {

  /**
   * Private so the class can never be instantiated; every member is used through the class itself.
   */
  private CcmServiceGrpc() {}

  /**
   * Prefix of every full method name, so generateFullMethodName(SERVICE_NAME, "callHome") yields
   * "CcmService/callHome"; it must equal the service name the peer uses or calls are not matched.
   */
  public static final java.lang.String SERVICE_NAME = "CcmService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<Ccm.CloudConnectInfo,
      Ccm.CcmResponse> getCallHomeMethod;

  /**
   * Returns the shared unary descriptor for callHome, creating it on first use with double-checked
   * locking on the class object.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "callHome",
      requestType = Ccm.CloudConnectInfo.class,
      responseType = Ccm.CcmResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Ccm.CloudConnectInfo,
      Ccm.CcmResponse> getCallHomeMethod() {
    // A local copy means the volatile field is read only once on the fast path, after the
    // descriptor exists.
    io.grpc.MethodDescriptor<Ccm.CloudConnectInfo, Ccm.CcmResponse> getCallHomeMethod;
    if ((getCallHomeMethod = CcmServiceGrpc.getCallHomeMethod) == null) {
      // Taking the lock and checking again stops two racing first callers from each building and
      // publishing a separate descriptor.
      synchronized (CcmServiceGrpc.class) {
        if ((getCallHomeMethod = CcmServiceGrpc.getCallHomeMethod) == null) {
          // The write to the volatile field publishes a fully built descriptor, so readers that
          // skip the lock never see a partly set up one.
          CcmServiceGrpc.getCallHomeMethod = getCallHomeMethod =
              io.grpc.MethodDescriptor.<Ccm.CloudConnectInfo, Ccm.CcmResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "callHome"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Ccm.CloudConnectInfo.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Ccm.CcmResponse.getDefaultInstance()))
              .setSchemaDescriptor(new CcmServiceMethodDescriptorSupplier("callHome"))
              .build();
        }
      }
    }
    return getCallHomeMethod;
  }

  /**
   * Cached descriptor for openCommandStream; null until the first getOpenCommandStreamMethod call.
   */
  private static volatile io.grpc.MethodDescriptor<Ccm.CloudConnectInfo,
      Ccm.Command> getOpenCommandStreamMethod;

  /**
   * Server-streaming: one CloudConnectInfo request, then any number of Command responses. Uses the
   * same lazy, locked creation as getCallHomeMethod.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "openCommandStream",
      requestType = Ccm.CloudConnectInfo.class,
      responseType = Ccm.Command.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<Ccm.CloudConnectInfo,
      Ccm.Command> getOpenCommandStreamMethod() {
    io.grpc.MethodDescriptor<Ccm.CloudConnectInfo, Ccm.Command> getOpenCommandStreamMethod;
    if ((getOpenCommandStreamMethod = CcmServiceGrpc.getOpenCommandStreamMethod) == null) {
      synchronized (CcmServiceGrpc.class) {
        if ((getOpenCommandStreamMethod = CcmServiceGrpc.getOpenCommandStreamMethod) == null) {
          CcmServiceGrpc.getOpenCommandStreamMethod = getOpenCommandStreamMethod =
              io.grpc.MethodDescriptor.<Ccm.CloudConnectInfo, Ccm.Command>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "openCommandStream"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Ccm.CloudConnectInfo.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Ccm.Command.getDefaultInstance()))
              .setSchemaDescriptor(new CcmServiceMethodDescriptorSupplier("openCommandStream"))
              .build();
        }
      }
    }
    return getOpenCommandStreamMethod;
  }

  /**
   * Cached descriptor for openResponseStream; null until the first getOpenResponseStreamMethod
   * call.
   */
  private static volatile io.grpc.MethodDescriptor<Ccm.CcmResponse,
      Ccm.CcmResponse> getOpenResponseStreamMethod;

  /**
   * Client-streaming: the client sends many CcmResponse messages and receives one CcmResponse
   * back, so both marshallers use CcmResponse.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "openResponseStream",
      requestType = Ccm.CcmResponse.class,
      responseType = Ccm.CcmResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING)
  public static io.grpc.MethodDescriptor<Ccm.CcmResponse,
      Ccm.CcmResponse> getOpenResponseStreamMethod() {
    io.grpc.MethodDescriptor<Ccm.CcmResponse, Ccm.CcmResponse> getOpenResponseStreamMethod;
    if ((getOpenResponseStreamMethod = CcmServiceGrpc.getOpenResponseStreamMethod) == null) {
      synchronized (CcmServiceGrpc.class) {
        if ((getOpenResponseStreamMethod = CcmServiceGrpc.getOpenResponseStreamMethod) == null) {
          CcmServiceGrpc.getOpenResponseStreamMethod = getOpenResponseStreamMethod =
              io.grpc.MethodDescriptor.<Ccm.CcmResponse, Ccm.CcmResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "openResponseStream"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Ccm.CcmResponse.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Ccm.CcmResponse.getDefaultInstance()))
              .setSchemaDescriptor(new CcmServiceMethodDescriptorSupplier("openResponseStream"))
              .build();
        }
      }
    }
    return getOpenResponseStreamMethod;
  }

  /** Creates a new async stub that supports all call types for the service */
  public static CcmServiceStub newStub(io.grpc.Channel channel) {
    // The factory lets AbstractStub.newStub create the first stub for the channel; later copies
    // with changed call options come from the stub's own build method.
    io.grpc.stub.AbstractStub.StubFactory<CcmServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<CcmServiceStub>() {
        @java.lang.Override
        public CcmServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new CcmServiceStub(channel, callOptions);
        }
      };
    return CcmServiceStub.newStub(factory, channel);
  }

  /** Creates a new blocking-style stub that supports unary and streaming output calls on the service */
  public static CcmServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The blocking stub only exposes callHome and openCommandStream; client-streaming
    // openResponseStream cannot be called through it.
    io.grpc.stub.AbstractStub.StubFactory<CcmServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<CcmServiceBlockingStub>() {
        @java.lang.Override
        public CcmServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new CcmServiceBlockingStub(channel, callOptions);
        }
      };
    return CcmServiceBlockingStub.newStub(factory, channel);
  }

  /** Creates a new ListenableFuture-style stub that supports unary calls on the service */
  public static CcmServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The future stub only exposes callHome, the one unary call.
    io.grpc.stub.AbstractStub.StubFactory<CcmServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<CcmServiceFutureStub>() {
        @java.lang.Override
        public CcmServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new CcmServiceFutureStub(channel, callOptions);
        }
      };
    return CcmServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract. Each default method answers with an UNIMPLEMENTED status, so an
   * implementation overrides only the calls it serves.
   */
  public interface AsyncService {

    default void callHome(Ccm.CloudConnectInfo request,
        io.grpc.stub.StreamObserver<Ccm.CcmResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getCallHomeMethod(), responseObserver);
    }

    default void openCommandStream(Ccm.CloudConnectInfo request,
        io.grpc.stub.StreamObserver<Ccm.Command> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getOpenCommandStreamMethod(), responseObserver);
    }

    default io.grpc.stub.StreamObserver<Ccm.CcmResponse> openResponseStream(
        io.grpc.stub.StreamObserver<Ccm.CcmResponse> responseObserver) {
      // For the client-streaming call, the method must return the observer that receives the
      // client's messages; the default returns the one supplied by ServerCalls after reporting
      // UNIMPLEMENTED.
      return ServerCalls.asyncUnimplementedStreamingCall(getOpenResponseStreamMethod(), responseObserver);
    }
  }

  /** Base class for the server implementation of the service CcmService. */
  public static abstract class CcmServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so subclasses cannot change the wiring; it passes this object as the AsyncService to
     * the static bindService.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return CcmServiceGrpc.bindService(this);
    }
  }

  /** A stub to allow clients to do asynchronous rpc calls to service CcmService. */
  public static final class CcmServiceStub
      extends io.grpc.stub.AbstractAsyncStub<CcmServiceStub> {
    /**
     * Private constructor; instances come only from newStub or from build.
     */
    private CcmServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when a copy with different call options is derived, so the copy
     * keeps this concrete type.
     */
    @java.lang.Override
    protected CcmServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new CcmServiceStub(channel, callOptions);
    }

    public void callHome(Ccm.CloudConnectInfo request,
        io.grpc.stub.StreamObserver<Ccm.CcmResponse> responseObserver) {
      // A new ClientCall is created on every invocation; the single reply or the error goes to
      // responseObserver.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCallHomeMethod(), getCallOptions()), request, responseObserver);
    }

    public void openCommandStream(Ccm.CloudConnectInfo request,
        io.grpc.stub.StreamObserver<Ccm.Command> responseObserver) {
      // Each Command the server sends arrives at responseObserver.onNext, and the end of the
      // stream or a failure follows.
      ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getOpenCommandStreamMethod(), getCallOptions()), request, responseObserver);
    }

    public io.grpc.stub.StreamObserver<Ccm.CcmResponse> openResponseStream(
        io.grpc.stub.StreamObserver<Ccm.CcmResponse> responseObserver) {
      // The returned observer is where the caller writes CcmResponse messages; the caller must
      // complete it to end the request stream, and the server's one reply then arrives at
      // responseObserver.
      return ClientCalls.asyncClientStreamingCall(
          getChannel().newCall(getOpenResponseStreamMethod(), getCallOptions()), responseObserver);
    }
  }

  /** A stub to allow clients to do synchronous rpc calls to service CcmService. */
  public static final class CcmServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<CcmServiceBlockingStub> {
    private CcmServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected CcmServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new CcmServiceBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the single reply arrives; a failed call is thrown as a
     * StatusRuntimeException.
     */
    public Ccm.CcmResponse callHome(Ccm.CloudConnectInfo request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getCallHomeMethod(), getCallOptions(), request);
    }

    /**
     * The iterator blocks in hasNext and next until the next Command arrives or the stream ends.
     */
    public java.util.Iterator<Ccm.Command> openCommandStream(
        Ccm.CloudConnectInfo request) {
      return ClientCalls.blockingServerStreamingCall(
          getChannel(), getOpenCommandStreamMethod(), getCallOptions(), request);
    }
  }

  /** A stub to allow clients to do ListenableFuture-style rpc calls to service CcmService. */
  public static final class CcmServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<CcmServiceFutureStub> {
    private CcmServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected CcmServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new CcmServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<Ccm.CcmResponse> callHome(
        Ccm.CloudConnectInfo request) {
      // The future completes with the reply, or fails with the call's status.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getCallHomeMethod(), getCallOptions()), request);
    }
  }

  /**
   * Ids are the key of the switch statements in MethodHandlers; each id passed in bindService must
   * match a case in the invoke that its ServerCalls wrapper calls.
   */
  private static final int METHODID_CALL_HOME = 0;
  private static final int METHODID_OPEN_COMMAND_STREAM = 1;
  private static final int METHODID_OPEN_RESPONSE_STREAM = 2;

  /**
   * One class implements all four handler interfaces. The ServerCalls wrapper chosen in
   * bindService decides which invoke overload runs, and methodId picks the service method.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The user's implementation that every dispatched call is forwarded to.
     */
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Request-in overload, used by the unary and server-streaming wrappers, so only ids 0 and 1
     * are valid. The casts hold because bindService pairs each id with matching type arguments.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_CALL_HOME:
          serviceImpl.callHome((Ccm.CloudConnectInfo) request,
              (io.grpc.stub.StreamObserver<Ccm.CcmResponse>) responseObserver);
          break;
        case METHODID_OPEN_COMMAND_STREAM:
          serviceImpl.openCommandStream((Ccm.CloudConnectInfo) request,
              (io.grpc.stub.StreamObserver<Ccm.Command>) responseObserver);
          break;
        default:
          // Reached only if an id is wired to the wrong kind of wrapper, such as id 2 under a
          // unary wrapper.
          throw new AssertionError();
      }
    }

    /**
     * Streaming-request overload, used only by the client-streaming wrapper, so id 2 is its only
     * valid case.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_OPEN_RESPONSE_STREAM:
          // The observer returned by the implementation receives the client's CcmResponse messages
          // as they arrive.
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.openResponseStream(
              (io.grpc.stub.StreamObserver<Ccm.CcmResponse>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server definition: each descriptor is paired with a ServerCalls wrapper of the same
   * call type and a MethodHandlers holding that call's id. A mismatch between descriptor type,
   * wrapper and id would reach the AssertionError branches.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getCallHomeMethod(),
          ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              Ccm.CloudConnectInfo,
              Ccm.CcmResponse>(
                service, METHODID_CALL_HOME)))
        .addMethod(
          getOpenCommandStreamMethod(),
          ServerCalls.asyncServerStreamingCall(
            new MethodHandlers<
              Ccm.CloudConnectInfo,
              Ccm.Command>(
                service, METHODID_OPEN_COMMAND_STREAM)))
        .addMethod(
          getOpenResponseStreamMethod(),
          ServerCalls.asyncClientStreamingCall(
            new MethodHandlers<
              Ccm.CcmResponse,
              Ccm.CcmResponse>(
                service, METHODID_OPEN_RESPONSE_STREAM)))
        .build();
  }

  /**
   * Shared base for the schema suppliers; both the file and the service lookups go through
   * Ccm.getDescriptor().
   */
  private static abstract class CcmServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    CcmServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return Ccm.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks the service up by the literal "CcmService", which must stay equal to SERVICE_NAME.
      return getFileDescriptor().findServiceByName("CcmService");
    }
  }

  /**
   * Service-level supplier attached to the ServiceDescriptor; it adds nothing to the base lookups.
   */
  private static final class CcmServiceFileDescriptorSupplier
      extends CcmServiceBaseDescriptorSupplier {
    CcmServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method supplier attached to each MethodDescriptor, keyed by the bare method name such as
   * "callHome".
   */
  private static final class CcmServiceMethodDescriptorSupplier
      extends CcmServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    CcmServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the method within the service; protobuf returns null when no method has this
      // name.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, built once by getServiceDescriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Lazily builds the descriptor listing all three methods, with the same double-checked locking
   * as the method getters.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (CcmServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // The three getters called here also lock CcmServiceGrpc.class; Java monitors are
          // reentrant, so calling them while holding the lock does not deadlock.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new CcmServiceFileDescriptorSupplier())
              .addMethod(getCallHomeMethod())
              .addMethod(getOpenCommandStreamMethod())
              .addMethod(getOpenResponseStreamMethod())
              .build();
        }
      }
    }
    return result;
  }
}
